package expo.modules.pomodoroliveupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

class PomodoroCompletionAlarmActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    CompletionAlarmSchedule.stopService(context)

    if (intent.action != ALARM_ACTION_OPEN) {
      return
    }

    // Uses the package's launch intent when one exists, or else an ACTION_VIEW intent limited to
    // this package. NEW_TASK is needed because a receiver context has no activity task.
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
      data = Uri.parse(APP_URI)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP
    } ?: Intent(Intent.ACTION_VIEW, Uri.parse(APP_URI)).apply {
      setPackage(context.packageName)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    context.startActivity(launchIntent)
  }
}
