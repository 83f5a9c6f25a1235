// Stand-in for the libxposed service library (io.github.libxposed:service), which no registry here
// serves: the app's handle on the framework, giving the remote preferences it writes.
package io.github.libxposed.service

import android.content.SharedPreferences
import io.github.libxposed.api.RemotePreferences

class XposedService {
    fun getRemotePreferences(group: String): SharedPreferences = RemotePreferences.of(group)
}
