package com.talmeza.android.ui.checkin

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import com.solviren.android.common.util.DeprecationUtil
import com.talmeza.android.model.RwStop
import com.talmeza.android.ui.RwHome
import com.talmeza.android.ui.utils.RwAndroidTheme

class RwCheckinPage : Fragment() {

    companion object {
        const val TAG : String = "RwCheckinPage"
        const val CHECKINPAGE_TEMP_PHOTO_PREFIX : String = "photo-temp-"
        const val CHECKINPAGE_TEMP_SIGNATURE_PREFIX : String = "signature-temp-"
        const val ACTIVITY_EXTRAS_STOP = "stop"
        const val ACTIVITY_EXTRAS_CHECKIN_INFO = "checkinInfo"
        const val ACTIVITY_EXTRAS_CHECKIN_ID = "checkinId"
        /**
         * Both arguments are required: onCreateView throws IllegalStateException if either is
         * missing.
         */
        fun newInstance(stop: RwStop, checkInId: String): RwCheckinPage{
            val rwCheckinPage = RwCheckinPage()
            val args = Bundle(2)
            args.putParcelable(ACTIVITY_EXTRAS_STOP, stop)
            args.putString(ACTIVITY_EXTRAS_CHECKIN_ID, checkInId)
            rwCheckinPage.arguments = args
            return rwCheckinPage
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Forces the host activity into portrait; does nothing when the fragment has no activity.
        activity ?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val stop = DeprecationUtil.getParcelable(arguments, ACTIVITY_EXTRAS_STOP, RwStop::class.java)
        if (stop == null) {
            throw IllegalStateException("stop is required to launch checkin page")
        }
        val checkinId = arguments ?.getString(ACTIVITY_EXTRAS_CHECKIN_ID)
        if (checkinId == null) {
            throw IllegalStateException("check in id is required ot launch checkin page")
        }

        // Reads RwHome._current, so an RwHome instance must already be set when this view is
        // created.
        if (RwHome._current.supportActionBar != null) {
            val actionBar = RwHome._current.supportActionBar
            actionBar!!.hide()
        }

        // From here on, stop and checkinId are non-null and are captured by the composable
        // content.
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            RwAndroidTheme {
                MainScreen(stop, checkinId)
            }
        }
        return composeView
    }

}
