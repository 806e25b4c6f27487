#!/bin/sh
# Called by Maven in generate-sources, after maven-dependency-plugin copied the AARs into target/aar.
# 1. puts each AAR's classes.jar on the class path by unpacking it into target/classes
# 2. compiles app + AAR resources with aapt1 into target/resources.ap_ (read by Robolectric)
# 3. generates and compiles the libraries' R classes; the app's own R is the committed R.java
set -eu
cd "$(dirname "$0")"; T=$PWD/target
command -v aapt >/dev/null && command -v unzip >/dev/null || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
rm -rf "$T/r"; mkdir -p "$T/classes" "$T/r"
S="-S src/main/res"; P=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && S="$S -S $d/res" && find "$d/res" -name '*.xml' | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e 's/"android:lStar"/"android_lStar" format="float"/'
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt1 knows the API 29 attributes only: the foreground service type "microphone" (API 30) is left out of
# its copy of the manifest; Robolectric reads the full one.
sed 's/|microphone//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  $S -F "$T/resources.ap_" -m -J "$T/r" --extra-packages "${P#:}"
rm -r "$T/r/com/talvaren/securedutypro"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
