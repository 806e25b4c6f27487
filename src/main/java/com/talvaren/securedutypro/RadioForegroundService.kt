/*
 * Keeps a radio and dispatch link alive in the foreground while a guard is signed in and on duty.
 * After a start command supplies a token (saved in preferences), one coroutine loop polls the
 * backend about every 1.5 s. Each pass checks duty state, picks a channel if none is set, plays
 * the oldest unheard incoming transmission, sounds a tone for new unread messages, tracks the
 * emergency hold and speaks new or cleared dispatch calls. Hardware push-to-talk events from the
 * two device managers record microphone audio and upload it when the last button is released.
 * Shared state such as token, channel, lastHeardId and playing links the poll loop, the player
 * callbacks and the PTT path.
 */
package com.talvaren.securedutypro

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.media.session.MediaSession
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs only as a started service; onCreate loads saved state and sets up devices, and
 * onStartCommand starts the poll loop.
 */
class RadioForegroundService : Service() {
  companion object {
    const val ACTION_CONFIGURE = "com.talvaren.securedutypro.action.CONFIGURE_RADIO"
    const val ACTION_STOP = "com.talvaren.securedutypro.action.STOP_RADIO"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_CHANNEL_ID = "channel_id"
  
    /**
     * The getter calls apiBase() again on every use, so the value is not fixed when the companion
     * loads.
     */
    private val API_BASE get() = apiBase()
    /**
     * These preference keys hold the token, channel and unread count, so a restarted service
     * resumes without new extras.
     */
    private const val PREFS_NAME = "securedutypro_background_service"
    private const val PREF_TOKEN = "token"
    private const val PREF_CHANNEL_ID = "channel_id"
    private const val PREF_UNREAD_COUNT = "unread_count"

    private const val CHANNEL_ID = "securedutypro_radio"

    private const val NOTIFICATION_ID = 4201
  }

  /**
   * A SupervisorJob keeps one failed child coroutine from cancelling the others, and cancelling it
   * in onDestroy ends them all.
   */
  private val serviceJob = SupervisorJob()
  private val scope = CoroutineScope(Dispatchers.IO + serviceJob)
  private val client = OkHttpClient()

  /**
   * Holds the single poll loop; ensurePolling checks it so repeated start commands never launch a
   * second loop.
   */
  private var pollJob: Job? = null
  private var player: MediaPlayer? = null
  internal var inricoB01: InricoB01Manager? = null
  private var mediaSession: MediaSession? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var pttRecorder: MediaRecorder? = null
  private var pttFile: File? = null
  private var pttStartedAt = 0L
  /**
   * Names of hardware sources whose PTT button is held down; recording follows whether this set is
   * empty or not.
   */
  private val pttSources = mutableSetOf<String>()
  /**
   * This lock also guards lastDistressSentAt for the distress throttle.
   */
  private val pttSourcesLock = Any()
  private var messageTone: ToneGenerator? = null
  private var lastDistressSentAt = 0L
  /**
   * Together with lastVoicedCallNumber and callVoiceInitialized, this remembers the last dispatch
   * call seen, so each call is spoken once.
   */
  private var lastVoicedCallId: Int? = null
  private var lastVoicedCallNumber: String = ""
  private var callVoiceInitialized = false

  /**
   * These fields are marked volatile because onStartCommand, the IO poll loop and the main-thread
   * player callbacks all read or write them.
   */
  @Volatile private var token: String? = null
  @Volatile private var selectedChannelId: Int? = null
  /**
   * Highest transmission id treated as heard; with initialized false, the next history poll only
   * sets a baseline.
   */
  @Volatile private var lastHeardId: Int = 0
  @Volatile private var initialized = false
  @Volatile private var playing = false
  /**
   * True while the last air-state poll found an emergency entry for the selected channel; it
   * decides which idle status text is shown.
   */
  private var selectedChannelHeld = false
  /**
   * Stays null until a bootstrap response arrives; the PTT path treats null like off duty.
   */
  @Volatile private var guardOnDuty: Boolean? = null
  private var prymeBle: PrymeBleManager? = null
  private var tts: TextToSpeech? = null
  /**
   * Set by the TextToSpeech init callback; every announcement returns silently until then.
   */
  private var ttsReady = false

  override fun onCreate() {
    super.onCreate()
    val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
    token = prefs.getString(PREF_TOKEN, null)
    // A stored value of 0 or below, including the -1 default, becomes null, so
    // ensureDefaultChannel will choose a channel.
    selectedChannelId = prefs.getInt(PREF_CHANNEL_ID, -1).takeIf { it > 0 }
    createNotificationChannel()
    // The callbacks send status text to the notification, report PTT presses under the
    // "INRICO_B01" source key and trigger the distress alert.
    inricoB01 = InricoB01Manager(
      this,
      { status -> updateNotification(status) },
      { pressed -> setHardwarePttSource("INRICO_B01", pressed) },
      { sendOfficerDistress() },
    )
    // Promotes the service to the foreground as soon as it is created, before any start command is
    // handled.
    updateForegroundType("Radio ready")
    setupMediaSession()
    val powerManager = getSystemService(POWER_SERVICE) as PowerManager
    wakeLock = powerManager.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK,
      "SecureDutyPro:RadioReceive",
    ).apply {
      // The lock is not reference-counted, so the single release in onDestroy frees it; acquiring
      // it with no timeout keeps the CPU awake for the service's whole life.
      setReferenceCounted(false)
      acquire()
    }
    // This uses a separate "PRYME" source key, so both devices can hold PTT at once without
    // cutting each other off.
    prymeBle = PrymeBleManager(
      context = this,
      onPttChanged = { pressed -> setHardwarePttSource("PRYME", pressed) },
      onStatus = { status -> updateNotification(status) },
    )
    // The engine starts asynchronously; language and rate are set only once the callback reports
    // success.
    tts = TextToSpeech(this) { status ->
      if (status == TextToSpeech.SUCCESS) {
        ttsReady = true
        tts?.language = Locale.US
        tts?.setSpeechRate(1.0f)
      }
    }
  }

  private fun hasRecordAudioPermission(): Boolean {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
   */
  private fun hasBluetoothConnectPermission(): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Media playback is always in the foreground type; the microphone and connected-device types are
   * added only when their permissions are held, because the platform can refuse a type whose
   * permission is missing.
   */
  private fun updateForegroundType(statusText: String) {
    val notification = buildNotification(statusText)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
      if (hasRecordAudioPermission()) {
        type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      }
      if (hasBluetoothConnectPermission()) {
        type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
      }
      startForeground(NOTIFICATION_ID, notification, type)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  /**
   * A null intent, as after a sticky restart, is handled like ACTION_CONFIGURE and relies on the
   * values onCreate loaded. Any other action returns early without touching state.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_STOP -> {
        // Clears the token, channel and unread count, so a later restart with no extras has no
        // token and its first poll stops the service.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().apply()
        stopSelf()
        return START_NOT_STICKY
      }
      ACTION_CONFIGURE, null -> Unit
      else -> return START_STICKY
    }

    // Once a poll has seen the guard off duty, a new start command stops the service instead of
    // re-arming it.
    if (guardOnDuty == false) {
      stopSelf()
      return START_NOT_STICKY
    }

    // Refreshes the foreground type here too, so permissions granted after onCreate take effect.
    updateForegroundType("Radio ready")
    try {
      inricoB01?.ensureConnected()
    } catch (_: Exception) {
    }

    // A blank or missing token leaves the current token in place.
    intent?.getStringExtra(EXTRA_TOKEN)?.takeIf { it.isNotBlank() }?.let {
      token = it
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_TOKEN, it).apply()
    }

    // A new channel resets the baseline, so the next history poll marks that channel's past
    // traffic as heard instead of replaying it. Sending the same channel again keeps the current
    // position.
    intent?.getIntExtra(EXTRA_CHANNEL_ID, -1)?.takeIf { it > 0 }?.let {
      if (selectedChannelId != it) {
        selectedChannelId = it
        initialized = false
        lastHeardId = 0
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_CHANNEL_ID, it).apply()
      }
    }

    ensurePolling()
    return START_STICKY
  }

  private fun ensurePolling() {
    if (pollJob?.isActive == true) return
    // Each step has its own try, so a failing endpoint does not skip the rest. Only a false result
    // from pollDutyState ends the loop; an exception there is ignored.
    pollJob = scope.launch {
      var pollsSinceDeviceCheck = 0
      while (true) {
        try {
          // False means there is no token, or the server said the guard is off duty.
          if (!pollDutyState()) {
            stopSelf()
            return@launch
          }
        } catch (_: Exception) {
        }
        try {
          ensureDefaultChannel()
        } catch (_: Exception) {
        }
        try {
          pollOnce()
        } catch (_: Exception) {
        }
        try {
          pollUnreadMessages()
        } catch (_: Exception) {
        }
        try {
          pollAirState()
        } catch (_: Exception) {
        }
        try {
          pollGuardCallForVoice()
        } catch (_: Exception) {
        }
        // Every third poll, make sure the hardware PTT devices are still connected.
        pollsSinceDeviceCheck += 1
        if (pollsSinceDeviceCheck >= 3) {
          pollsSinceDeviceCheck = 0
          try {
            prymeBle?.ensureConnected()
          } catch (_: Exception) {
          }
          try {
            inricoB01?.ensureConnected()
          } catch (_: Exception) {
          }
        }
        // The delay comes after each pass, so passes are 1.5 s plus request time apart, and device
        // checks come at least 4.5 s apart.
        delay(1500)
      }
    }
  }

  /**
   * A failed HTTP status keeps the last known duty state, or counts as on duty if none is known
   * yet, so a server error does not stop the radio. A missing "on_duty" field counts as off duty.
   */
  private fun pollDutyState(): Boolean {
    val activeToken = token ?: return false
    val request = Request.Builder()
      .url("$API_BASE/api/guard/bootstrap")
      .header("Authorization", "Bearer $activeToken")
      .get()
      .build()
    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) return guardOnDuty ?: true
      val body = response.body?.string().orEmpty()
      val onDuty = JSONObject(body).optBoolean("on_duty", false)
      guardOnDuty = onDuty
      if (!onDuty) {
        updateNotification("Clocked out · radio stopped")
        // Going off duty ends any held PTT, drops the Bluetooth link and stops playback before the
        // loop stops the service.
        try { clearHardwarePttSources() } catch (_: Exception) {}
        try { prymeBle?.disconnect() } catch (_: Exception) {}
        try { player?.stop() } catch (_: Exception) {}
      }
      return onDuty
    }
  }

  /**
   * Runs only while no channel is chosen, and takes the first channel listed. An empty list or an
   * id of 0 or below leaves the channel null, so the next pass tries again.
   */
  private fun ensureDefaultChannel() {
    if (selectedChannelId != null) return
    val activeToken = token ?: return
    val request = Request.Builder()
      .url("$API_BASE/api/ptt/channels")
      .header("Authorization", "Bearer $activeToken")
      .get()
      .build()
    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) return
      val body = response.body?.string().orEmpty()
      val channels = JSONObject(body).optJSONArray("channels") ?: return
      if (channels.length() <= 0) return
      val channelId = channels.getJSONObject(0).optInt("id")
      if (channelId <= 0) return
      selectedChannelId = channelId
      initialized = false
      lastHeardId = 0
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_CHANNEL_ID, channelId).apply()
    }
  }

  /**
   * The tone plays only when the count rises. For example, 2 to 3 plays it, while 3 to 1 just
   * stores 1, so a later 1 to 2 plays it again. The count is kept in preferences, so it survives
   * restarts.
   */
  private fun pollUnreadMessages() {
    val activeToken = token ?: return
    val request = Request.Builder()
      .url("$API_BASE/api/mdt/messages/unread")
      .header("Authorization", "Bearer $activeToken")
      .get()
      .build()
    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) return
      val body = response.body?.string().orEmpty()
      val unread = JSONObject(body).optInt("unread", 0).coerceAtLeast(0)
      val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
      val previous = prefs.getInt(PREF_UNREAD_COUNT, 0).coerceAtLeast(0)
      if (unread > previous) playMessageAlert()
      if (unread != previous) prefs.edit().putInt(PREF_UNREAD_COUNT, unread).apply()
    }
  }

  private fun playMessageAlert() {
    try {
      // The previous generator is released before a new one is made, so repeated alerts do not
      // pile up.
      messageTone?.release()
    } catch (_: Exception) {
    }
    messageTone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).also {
      it.startTone(ToneGenerator.TONE_PROP_ACK, 850)
    }
    updateNotification("New message from dispatch")
  }

  /**
   * Nothing is fetched while a clip plays, so clips never overlap and lastHeardId moves one clip
   * at a time.
   */
  private fun pollOnce() {
    val activeToken = token ?: return
    val channelId = selectedChannelId ?: return
    if (playing) return
    val url = "$API_BASE/api/ptt/history?minutes=10&limit=20&channel_id=$channelId"
    val request = Request.Builder()
      .url(url)
      .header("Authorization", "Bearer $activeToken")
      .get()
      .build()
    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) return
      val body = response.body?.string().orEmpty()
      val transmissions = JSONObject(body).optJSONArray("transmissions") ?: return
      // maxId counts every id, including the guard's own, so the baseline and the idle case skip
      // past them.
      var maxId = lastHeardId
      var nextIncoming: Int? = null
      var nextSpeaker = "Radio"
      for (index in 0 until transmissions.length()) {
        val item = transmissions.getJSONObject(index)
        val id = item.optInt("id")
        if (id > maxId) maxId = id
        val mine = item.optBoolean("mine", false)
        // Picks the smallest unheard id sent by someone else, so the oldest waiting clip plays
        // first. For example, with lastHeardId 10 and ids 11 (mine), 12 and 14, clip 12 plays now
        // and 14 plays on a later pass.
        if (initialized && !mine && id > lastHeardId && (nextIncoming == null || id < nextIncoming)) {
          nextIncoming = id
          nextSpeaker = item.optString("speaker").ifBlank { "Radio" }
        }
      }
      // The first poll only marks existing history as heard without playing it.
      if (!initialized) {
        lastHeardId = maxId
        initialized = true
        return
      }
      val txId = nextIncoming
      if (txId == null) {
        // With nothing incoming to play, the mark moves past everything seen, including the
        // guard's own transmissions.
        lastHeardId = maxOf(lastHeardId, maxId)
        return
      }
      // The mark is set before playback starts, so a clip whose download or playback fails is not
      // fetched again.
      lastHeardId = txId
      playTransmission(activeToken, txId, nextSpeaker)
    }
  }

  /**
   * The hold is true when any emergency entry names the selected channel; a missing array means no
   * hold. Speech and status change only on a transition, so each change is announced once.
   */
  private fun pollAirState() {
    val activeToken = token ?: return
    val channelId = selectedChannelId ?: return
    val request = Request.Builder()
      .url("$API_BASE/api/ptt/air")
      .header("Authorization", "Bearer $activeToken")
      .get()
      .build()
    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) return
      val body = response.body?.string().orEmpty()
      val emergency = JSONObject(body).optJSONArray("emergency") ?: JSONArray()
      var heldNow = false
      for (index in 0 until emergency.length()) {
        if (emergency.getJSONObject(index).optInt("channel_id") == channelId) {
          heldNow = true
          break
        }
      }
      val wasHeld = selectedChannelHeld
      if (heldNow != wasHeld) {
        selectedChannelHeld = heldNow
        if (heldNow) {
          announceHold()
          updateNotification("Emergency traffic only · PTT available")
        } else {
          announceAirReleased()
          updateNotification("Radio ready")
        }
      }
    }
  }

  /**
   * QUEUE_FLUSH drops any speech still queued, including a dispatch announcement, so the hold
   * notice is heard at once.
   */
  private fun announceHold() {
    if (!ttsReady) return
    try {
      tts?.speak("Channel held for emergency traffic.", TextToSpeech.QUEUE_FLUSH, null, "sdp_emergency_hold")
    } catch (_: Exception) {
    }
  }

  private fun announceAirReleased() {
    if (!ttsReady) return
    try {
      tts?.speak("Emergency traffic hold released. Resume normal radio traffic.", TextToSpeech.QUEUE_FLUSH, null, "sdp_emergency_release")
    } catch (_: Exception) {
    }
  }

  /**
   * Makes its own bootstrap request, apart from pollDutyState. The first response only sets a
   * baseline, so a call already open when the service starts is not spoken. After that, a new call
   * id is announced, and a call that goes away is announced as cleared.
   */
  private fun pollGuardCallForVoice() {
    val activeToken = token ?: return
    val request = Request.Builder()
      .url("$API_BASE/api/guard/bootstrap")
      .header("Authorization", "Bearer $activeToken")
      .get()
      .build()

    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) return
      val body = response.body?.string().orEmpty()
      val currentCall = JSONObject(body).optJSONObject("current_call")

      if (currentCall == null) {
        if (!callVoiceInitialized) {
          callVoiceInitialized = true
          lastVoicedCallId = null
          lastVoicedCallNumber = ""
          return
        }

        if (lastVoicedCallId != null) {
          announceCallCleared(lastVoicedCallNumber)
        }

        lastVoicedCallId = null
        lastVoicedCallNumber = ""
        return
      }

      val callId = currentCall.optInt("id", 0)
      // An id of 0 or below is ignored and leaves the remembered call unchanged.
      if (callId <= 0) return

      val callNumber = currentCall.optString("call_number").trim()

      if (!callVoiceInitialized) {
        callVoiceInitialized = true
        lastVoicedCallId = callId
        lastVoicedCallNumber = callNumber
        return
      }

      if (lastVoicedCallId == callId) return

      // The id is stored before announceGuardCall runs, because that method builds its utterance
      // id from lastVoicedCallId.
      lastVoicedCallId = callId
      lastVoicedCallNumber = callNumber
      announceGuardCall(currentCall)
    }
  }

  /**
   * Each spoken field tries several keys in order, and blank fields are left out. Hyphens in the
   * call number become spaces, so "A-12" is read as "Call A 12." QUEUE_ADD places the speech after
   * anything already queued.
   */
  private fun announceGuardCall(call: JSONObject) {
    if (!ttsReady) return

    val callNumber = call.firstText("call_number")
    val priority = call.firstText("priority", "priority_label")
    val incident = call.firstText("incident_label", "incident_type", "signal_code", "incident")
    val clientName = call.firstText("client_name", "client", "account_name")
    val site = call.firstText("site_name", "site")
    val sector = call.firstText("sector_name", "sector")
    val location = call.firstText("location_text", "location", "address")
    val narrative = call.firstText("narrative", "description", "notes")

    val speech = buildString {
      append("New dispatch call.")

      if (callNumber.isNotBlank()) {
        append(" Call ")
        append(callNumber.replace("-", " "))
        append(".")
      }

      if (priority.isNotBlank()) {
        append(" Priority ")
        append(priority)
        append(".")
      }

      if (incident.isNotBlank()) {
        append(" Incident ")
        append(incident)
        append(".")
      }

      if (clientName.isNotBlank()) {
        append(" Client ")
        append(clientName)
        append(".")
      }

      if (site.isNotBlank()) {
        append(" Site ")
        append(site)
        append(".")
      }

      if (sector.isNotBlank()) {
        append(" Sector ")
        append(sector)
        append(".")
      }

      if (location.isNotBlank()) {
        append(" Location ")
        append(location)
        append(".")
      }

      if (narrative.isNotBlank()) {
        append(" Details. ")
        append(narrative)
      }
    }

    try {
      tts?.speak(speech, TextToSpeech.QUEUE_ADD, null, "sdp_guard_call_${lastVoicedCallId}")
    } catch (_: Exception) {
    }
  }

  /**
   * A JSON null comes back from optString as the text "null", so it is skipped like a blank value.
   * For example, {"priority": null, "priority_label": "High"} gives "High".
   */
  private fun JSONObject.firstText(vararg names: String): String {
    for (name in names) {
      val value = optString(name).trim()
      if (value.isNotBlank() && value.lowercase(Locale.ROOT) != "null") {
        return value
      }
    }
    return ""
  }

  private fun announceCallCleared(callNumber: String) {
    if (!ttsReady) return

    val speech = if (callNumber.isNotBlank()) {
      "Call ${callNumber.replace("-", " ")} cleared. Return to normal patrol."
    } else {
      "Dispatch call cleared. Return to normal patrol."
    }

    try {
      tts?.speak(speech, TextToSpeech.QUEUE_ADD, null, "sdp_guard_call_cleared")
    } catch (_: Exception) {
    }
  }

  /**
   * playing is set before the coroutine starts, which blocks pollOnce and hardware PTT at once.
   * The clip downloads on IO into a cache file named by its id, then plays on the main thread.
   * Every exit path clears playing and deletes the file.
   */
  private fun playTransmission(activeToken: String, txId: Int, speaker: String) {
    if (playing) return
    playing = true
    updateNotification("Receiving · $speaker")
    scope.launch {
      var file: File? = null
      try {
        val url = "$API_BASE/api/ptt/audio/$txId"
        val request = Request.Builder()
          .url(url)
          .header("Authorization", "Bearer $activeToken")
          .get()
          .build()
        val localFile = client.newCall(request).execute().use { response ->
          if (!response.isSuccessful) {
            playing = false
            updateNotification("Radio ready")
            return@launch
          }
          // An empty body is handled like a failed response.
          val bytes = response.body?.bytes()?.takeIf { it.isNotEmpty() } ?: run {
            playing = false
            updateNotification("Radio ready")
            return@launch
          }
          File(cacheDir, "bg_ptt_$txId.m4a").also { file = it }.apply { writeBytes(bytes) }
        }

        launch(Dispatchers.Main) {
          try {
            player?.release()
            val mp = MediaPlayer()
            player = mp
            mp.apply {
              val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
              // If inricoB01 takes over the communication audio route, playback uses communication
              // mode and voice usage; otherwise it uses normal mode with the speakerphone on.
              val usingInricoAudio = inricoB01?.routeCommunicationAudio() == true
              if (usingInricoAudio) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
              } else {
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = true
              }
              setAudioAttributes(
                AudioAttributes.Builder()
                  .setUsage(if (usingInricoAudio) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                  .build(),
              )
              setDataSource(localFile.absolutePath)
              setOnCompletionListener {
                try {
                  release()
                } catch (_: Exception) {
                }
                player = null
                playing = false
                localFile.delete()
                // Finishing normally restores the status that matches the hold state.
                updateNotification(if (selectedChannelHeld) "Emergency traffic only · PTT available" else "Radio ready")
              }
              setOnErrorListener { mediaPlayer, _, _ ->
                try {
                  mediaPlayer.release()
                } catch (_: Exception) {
                }
                player = null
                playing = false
                localFile.delete()
                updateNotification("Radio ready")
                // Returning true marks the error as handled, so the completion listener does not
                // run as well.
                true
              }
              prepare()
              start()
            }
          } catch (_: Exception) {
            try {
              releasePlayer()
            } catch (_: Exception) {
            }
            playing = false
            localFile.delete()
            updateNotification("Radio ready")
          }
        }
      } catch (_: Exception) {
        playing = false
        file?.delete()
        updateNotification("Radio ready")
      }
    }
  }

  internal fun releasePlayer() {
    try {
      player?.release()
    } catch (_: Exception) {
    }
    player = null
  }

  /**
   * Media-button events go to inricoB01 first, and only keys it does not take fall through to
   * default handling.
   */
  private fun setupMediaSession() {
    mediaSession = MediaSession(this, "SecureDutyProPrymePTT").apply {
      setCallback(object : MediaSession.Callback() {
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
          val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            ?: return super.onMediaButtonEvent(mediaButtonIntent)
          val consumedByInrico = inricoB01?.handleMediaKeyEvent(event) ?: false
          if (consumedByInrico) return true
          return super.onMediaButtonEvent(mediaButtonIntent)
        }
      })
      @Suppress("DEPRECATION")
      setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
      isActive = true
    }
  }

  /**
   * Presses less than 5 s apart are ignored; for example, presses at 0 and 3000 ms send once, and
   * a press at 5000 ms sends again. The time is recorded even when no token is present.
   */
  private fun sendOfficerDistress() {
    val now = System.currentTimeMillis()
    synchronized(pttSourcesLock) {
      if (now - lastDistressSentAt < 5000L) return
      lastDistressSentAt = now
    }
    val activeToken = token
    if (activeToken.isNullOrBlank()) {
      updateNotification("Distress alert unavailable — not signed in")
      return
    }
    updateNotification("Officer distress alert sending")
    scope.launch {
      try {
        val request = Request.Builder()
          .url("$API_BASE/api/guard/panic")
          .header("Authorization", "Bearer $activeToken")
          .post("{}".toRequestBody("application/json".toMediaType()))
          .build()
        client.newCall(request).execute().use { resp ->
          if (resp.isSuccessful) updateNotification("Officer distress alert sent") else updateNotification("Officer distress alert failed")
        }
      } catch (_: Exception) {
        updateNotification("Officer distress alert failed")
      }
      // The result stays on screen for 3 s before the idle status returns.
      delay(3000L)
      updateNotification(if (selectedChannelHeld) "Emergency traffic only · PTT available" else "Radio ready")
    }
  }

  /**
   * Recording starts when the set goes from empty to non-empty, and stops when the last source
   * lets go. For example, INRICO_B01 down starts it, PRYME down does nothing, INRICO_B01 up keeps
   * it going, and PRYME up stops and uploads. A repeated press from the same source leaves the set
   * unchanged.
   */
  private fun setHardwarePttSource(source: String, pressed: Boolean) {
    val shouldStart: Boolean
    val shouldStop: Boolean

    synchronized(pttSourcesLock) {
      if (pressed) {
        val wasEmpty = pttSources.isEmpty()
        pttSources.add(source)
        shouldStart = wasEmpty && pttSources.isNotEmpty()
        shouldStop = false
      } else {
        pttSources.remove(source)
        shouldStart = false
        shouldStop = pttSources.isEmpty()
      }
    }

    // Start and stop run outside the lock, so recorder work never holds pttSourcesLock.
    if (shouldStart) {
      startHardwarePtt()
    }

    if (shouldStop) {
      stopHardwarePtt()
    }
  }

  private fun clearHardwarePttSources() {
    synchronized(pttSourcesLock) {
      pttSources.clear()
    }
    stopHardwarePtt()
  }

  /**
   * Refuses while a clip plays or a recording is running, and needs on-duty to be confirmed true.
   * It returns without a message when the channel or token is missing.
   */
  private fun startHardwarePtt() {
    if (pttRecorder != null || playing) return
    if (guardOnDuty != true) {
      updateNotification("Clock in required for PTT")
      return
    }
    if (!hasRecordAudioPermission()) {
      updateNotification("Microphone permission required for PTT")
      return
    }
    selectedChannelId ?: return
    token ?: return
    try {
      // The timestamp in the name gives each press its own cache file.
      val file = File(cacheDir, "pryme_ptt_${System.currentTimeMillis()}.m4a")
      val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
      val usingInricoAudio = inricoB01?.routeCommunicationAudio() == true
      recorder.apply {
        setAudioSource(if (usingInricoAudio) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioEncodingBitRate(64000)
        setAudioSamplingRate(44100)
        setOutputFile(file.absolutePath)
        prepare()
        start()
      }
      pttRecorder = recorder
      pttFile = file
      pttStartedAt = System.currentTimeMillis()
      updateNotification("Radio transmitting")
    } catch (e: Exception) {
      // Releases the half-built recorder and deletes its file.
      releasePttRecorder()
      updateNotification("Radio PTT failed: ${e.javaClass.simpleName}")
    }
  }

  private fun stopHardwarePtt() {
    val recorder = pttRecorder ?: return
    val file = pttFile
    // The duration is clamped to 250 to 120000 ms, so a 100 ms tap is reported as 250 and a 3
    // minute hold as 120000.
    val duration = (System.currentTimeMillis() - pttStartedAt).coerceAtLeast(250L).coerceAtMost(120_000L)
    // stop can throw when very little was recorded; that is ignored, and the file checks below
    // decide whether to upload.
    try {
      recorder.stop()
    } catch (_: Exception) {
    }
    try {
      recorder.reset()
      recorder.release()
    } catch (_: Exception) {
    }
    // The fields are cleared before the upload, so a new press can start a fresh recording while
    // this one sends.
    pttRecorder = null
    pttFile = null

    val activeToken = token
    val channelId = selectedChannelId
    // Without a token, a channel or a non-empty file, nothing is sent and the recording is
    // discarded.
    if (file == null || activeToken.isNullOrBlank() || channelId == null || !file.exists() || file.length() == 0L) {
      file?.delete()
      updateNotification("Radio ready")
      return
    }

    updateNotification("Sending radio transmission")
    scope.launch {
      try {
        val mediaType = "audio/mp4".toMediaType()
        val body = MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart("channel_id", channelId.toString())
          .addFormDataPart("duration_ms", duration.toString())
          .addFormDataPart("audio", file.name, file.asRequestBody(mediaType))
          .build()
        val request = Request.Builder()
          .url("$API_BASE/api/ptt/tx")
          .header("Authorization", "Bearer $activeToken")
          .post(body)
          .build()
        // A refused upload is reported to the officer; the file is deleted in finally either way.
        client.newCall(request).execute().use { resp ->
          updateNotification(if (resp.isSuccessful) "Radio ready" else "Radio transmission failed")
        }
      } catch (_: Exception) {
        updateNotification("Radio transmission failed")
      } finally {
        file.delete()
      }
    }
  }

  private fun releasePttRecorder() {
    try { pttRecorder?.release() } catch (_: Exception) {}
    pttRecorder = null
    pttFile?.delete()
    pttFile = null
  }

  /**
   * Notification channels exist only from Android O; low importance and no sound keep the frequent
   * status changes quiet.
   */
  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(NotificationManager::class.java)
      val channel = NotificationChannel(
        CHANNEL_ID,
        "SecureDutyPro On-Duty Service",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Keeps radio and dispatch messages active while clocked in"
        setSound(null, null)
      }
      manager?.createNotificationChannel(channel)
    }
  }

  private fun buildNotification(status: String): Notification {
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_headset)
      .setContentTitle("SecureDutyPro On Duty")
      .setContentText(status)
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  /**
   * Reposts under the foreground notification's id, so the shown status text is replaced; both IO
   * and main-thread code call it.
   */
  internal fun updateNotification(status: String) {
    val manager = getSystemService(NotificationManager::class.java)
    manager?.notify(NOTIFICATION_ID, buildNotification(status))
  }

  /**
   * The poll loop is cancelled first, so no new work starts while devices, speech and audio are
   * released. Cancelling serviceJob then ends any coroutines still running.
   */
  override fun onDestroy() {
    pollJob?.cancel()
    clearHardwarePttSources()
    releasePttRecorder()
    try { prymeBle?.disconnect() } catch (_: Exception) {}
    prymeBle = null
    try { inricoB01?.disconnect() } catch (_: Exception) {}
    inricoB01 = null
    try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
    wakeLock = null
    try {
      mediaSession?.isActive = false
      mediaSession?.release()
    } catch (_: Exception) {}
    mediaSession = null
    try {
      tts?.stop()
      tts?.shutdown()
    } catch (_: Exception) {}
    tts = null
    ttsReady = false
    try { messageTone?.release() } catch (_: Exception) {}
    messageTone = null
    serviceJob.cancel()
    releasePlayer()
    super.onDestroy()
  }

  /**
   * Binding is not supported; the service only runs as a started service.
   */
  override fun onBind(intent: Intent?): IBinder? = null
}
