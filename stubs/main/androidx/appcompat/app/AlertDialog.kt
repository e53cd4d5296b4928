// Stand-in for AppCompat's AlertDialog, which no registry reachable here serves: the platform
// AlertDialog under AppCompat's name, with the platform's members.
package androidx.appcompat.app

import android.content.Context

open class AlertDialog(context: Context) : android.app.AlertDialog(context)
