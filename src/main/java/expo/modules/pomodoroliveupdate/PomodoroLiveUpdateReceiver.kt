package expo.modules.pomodoroliveupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Receives LiveUpdateSchedule's alarm, which carries the generation it was set under.
class PomodoroLiveUpdateReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    LiveUpdateSchedule.consumeDue(context, intent.getLongExtra("generation", -1L))
  }
}
