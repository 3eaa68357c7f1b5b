package com.example.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** The Compose semantics nodes that an activity shows, each with its texts. */
fun shownNodes(activity: Activity): List<Pair<SemanticsNode, String>> {
    shadowOf(Looper.getMainLooper()).idle()
    fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
        .map { it to it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { t -> t.text } }
        .filter { it.second.isNotEmpty() }
}
