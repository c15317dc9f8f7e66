/*
 * Hosts the check-in page: the fragment checks the stop, check-in id and POD flag from its
 * arguments, locks portrait, hides the action bar and renders MainScreen in a ComposeView.
 * MainScreen reads RwCheckinViewModel's uiState flags on each composition and acts on them by
 * launching the camera, permission request or gallery picker, or by showing a dialog; the cards
 * only raise those flags through the view model. Done hands the captured signature and photos to
 * UploadPhotoManager with shared PodMetadata, builds a CheckinInfo from the returned values and
 * the comment, and sends it to RwHome as a fragment result. Cancel and back go through
 * model.isToExit and homeFinish, which sends a result with no info. Tracking events report
 * signature presence, non-empty notes and photo count.
 */
package com.talmeza.android.ui.checkin

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.rememberAsyncImagePainter
import com.solviren.android.common.tracking.EventPublicationService
import com.solviren.android.common.tracking.TrackingEvent
import com.solviren.android.common.util.DeprecationUtil
import com.talmeza.android.R
import com.talmeza.android.RwApp
import com.talmeza.android.data.RwLog
import com.talmeza.android.model.CheckinInfo
import com.talmeza.android.model.RwStop
import com.talmeza.android.photo.PodMetadata
import com.talmeza.android.photo.UploadPhotoManager
import com.talmeza.android.tracking.RwEventData
import com.talmeza.android.ui.RwHome
import com.talmeza.android.ui.utils.RwAndroidTheme
import com.talmeza.android.ui.utils.hideKeyboard
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no page state itself: onCreateView checks the arguments written by newInstance and passes
 * them to MainScreen, where all page behavior lives.
 */
class RwCheckinPageFragment : Fragment() {

    companion object {
        const val TAG : String = "RwCheckinPage"
        /**
         * Same text as the prefix MainScreen passes literally to createImageFile for camera
         * photos.
         */
        const val CHECKINPAGE_TEMP_PHOTO_PREFIX : String = "photo-temp-"
        const val CHECKINPAGE_TEMP_SIGNATURE_PREFIX : String = "signature-temp-"
        /**
         * Argument keys shared by newInstance and onCreateView; if the two sides disagree on a
         * key, onCreateView throws for stop or id, or reads podEnabled as false.
         */
        const val ACTIVITY_EXTRAS_STOP = "stop"
        const val ACTIVITY_EXTRAS_CHECKIN_INFO = "checkinInfo"
        const val ACTIVITY_EXTRAS_CHECKIN_ID = "checkinId"
        const val ACTIVITY_EXTRAS_POD_ENABLED = "podEnabled"
        // Request key and bundle key of the fragment result that RwHome listens for.
        const val RESULT_KEY = "RwCheckinPageFragment_Result"
        const val RESULT_BUNDLE_KEY = "RwCheckinPageFragment_Result_Bundle"
        /**
         * Stop and check-in id are required: onCreateView throws IllegalStateException if either
         * is missing. podEnabled decides whether the photo section may be offered.
         */
        fun newInstance(stop: RwStop, checkInId: String, podEnabled: Boolean): RwCheckinPageFragment{
            val rwCheckinPage = RwCheckinPageFragment()
            // Sized for the three arguments put below; the capacity is only an initial size hint.
            val args = Bundle(3)
            args.putParcelable(ACTIVITY_EXTRAS_STOP, stop)
            args.putString(ACTIVITY_EXTRAS_CHECKIN_ID, checkInId)
            args.putBoolean(ACTIVITY_EXTRAS_POD_ENABLED, podEnabled)
            rwCheckinPage.arguments = args
            return rwCheckinPage
        }
    }

    /**
     * Sent back to the host under RESULT_KEY. A cancelled page sends no info, so only a page
     * finished with Done counts as submitted.
     */
    @Parcelize
    data class CheckinResult(
        val stop: RwStop?,
        val checkInId: String?,
        val info: CheckinInfo?,
    ) : Parcelable {
        fun userSubmittedCheckin(): Boolean = info != null
    }

    /**
     * What the check-in has collected so far, as the tracking helpers read it.
     */
    data class CheckinUiState(
        val collectedPhotos: List<File>,
        val collectedSignature: File?,
        val comments: String,
    )

    /**
     * Suppresses the lint check on the hard-coded portrait orientation set at the top of the body.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        /**
         * Sets the orientation on the host activity, so it affects the whole activity rather than
         * this fragment alone.
         */
        activity ?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        /**
         * The class is passed explicitly; a null result, for whatever reason, ends in the throw
         * below.
         */
        val stop = DeprecationUtil.getParcelable(arguments, ACTIVITY_EXTRAS_STOP, RwStop::class.java)
        if (stop == null) {
            throw IllegalStateException("stop is required to launch checkin page")
        }
        /**
         * Null both when the key is missing and when there is no arguments bundle at all.
         */
        val checkinId = arguments ?.getString(ACTIVITY_EXTRAS_CHECKIN_ID)
        if (checkinId == null) {
            throw IllegalStateException("check in id is required ot launch checkin page")
        }
        /**
         * Bundle.getBoolean already returns false for a missing key; the elvis only covers a null
         * arguments bundle.
         */
        val podEnabled = arguments ?.getBoolean(ACTIVITY_EXTRAS_POD_ENABLED) ?: false

        /**
         * Reads RwHome._current directly, so an RwHome must be current before this page is
         * created; the page's own Cancel/Done row takes the place of the hidden bar.
         */
        if (RwHome._current.supportActionBar != null) {
            val actionBar = RwHome._current.supportActionBar
            actionBar!!.hide()
        }

        /**
         * The arguments are captured by the setContent lambda, so MainScreen gets the same values
         * on every recomposition.
         */
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            RwAndroidTheme {
                MainScreen(stop, checkinId, podEnabled)
            }
        }
        return composeView
    }

}

/**
 * Runs on Dispatchers.IO, so callers may invoke it from a main-thread coroutine. A null stream
 * from the resolver throws NullPointerException through !!, and IO errors propagate to the caller;
 * use closes both streams even on failure, and FileOutputStream truncates an existing target.
 */
internal suspend fun copyFile(context: Context, from: Uri, to: File) {
	withContext(Dispatchers.IO) {
		val inputStream = context.contentResolver.openInputStream(from)!!
		inputStream.use { input ->
			FileOutputStream(to).use { output ->
				input.copyTo(output)
			}
		}
	}
}

/**
 * createTempFile puts its own random part between prefix and suffix, e.g.
 * "photo-temp-<uuid><random>.jpg", so each call creates a new empty file. It throws
 * IllegalArgumentException for a prefix under three characters, and falls back to the default temp
 * directory if externalCacheDir is null.
 */
internal fun createImageFile(context: Context, imageFileName: String): File {
	// Create a temporary image file in the external cache directory
	return File.createTempFile(
		imageFileName,  /* prefix */
		".jpg",         /* suffix */
		context.externalCacheDir /* directory */
	)
}

/**
 * Builds but does not publish an event summarising a CheckinUiState: two photos, no signature and
 * an empty comment give HAS_SIGNATURE false, HAS_NOTES false, NUM_PHOTOS 2.
 */
private fun eventWithStateParameters(
	action: RwEventData.RwEventAction,
	checkinState: RwCheckinPageFragment.CheckinUiState
): TrackingEvent.Builder {
	val builder = TrackingEvent.Builder(action)
		.data(RwEventData.RwEventParam.CHECKIN_HAS_SIGNATURE, checkinState.collectedSignature != null)
		.data(RwEventData.RwEventParam.CHECKIN_HAS_NOTES, checkinState.comments.isNotEmpty())
		.data(RwEventData.RwEventParam.CHECKIN_NUM_PHOTOS, checkinState.collectedPhotos.size)

	return builder
}

/**
 * Publishes the event from eventWithStateParameters at once, with the state values as they are at
 * the call.
 */
private fun publishEventWithStateParameters(action: RwEventData.RwEventAction, checkinState: RwCheckinPageFragment.CheckinUiState) {
	EventPublicationService.publish(eventWithStateParameters(action, checkinState))
}

/**
 * The window expects a color value rather than a resource id, so the id is resolved through
 * ContextCompat first.
 */
private fun Activity.setStatusBarColor(@ColorRes color: Int) {
	this.window.statusBarColor = ContextCompat.getColor(this, color)
}

/**
 * Preview of the theme and Scaffold only; it renders placeholder text, not the check-in screen.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    RwAndroidTheme() {
        Scaffold {
            Text(text = "Temp")
        }
    }
}

/**
 * model defaults to viewModel(), which resolves against the nearest ViewModelStoreOwner, so the
 * flags and captured files outlive recompositions of this function.
 */
@Composable
fun MainScreen(stop: RwStop, checkInId: String, podEnabled: Boolean, model: RwCheckinViewModel = viewModel()) {
    val theContext = LocalContext.current
    // Null when the context is not an Activity; Done then throws at activity!!, and homeFinish and
    // finishWithResult throw at the RwHome cast.
    val activity = theContext as? Activity
    // uiState is kept as a State object so copyPickedPhoto can read the latest value after its
    // coroutine resumes; state delegates to it, so every read, including reads inside click
    // lambdas, returns the current value.
    val uiState = model.uiState.collectAsState()
    val state by uiState
    // Assigned just before every cameraLauncher.launch and read back in the camera callback.
    // It is null until the first launch and is kept across recomposition and recreation.
    var photoFromCameraFile by rememberSaveable { mutableStateOf<File?>(null) }
    // Bound to MainScreen's composition: coroutines started from callbacks here, such as the
    // gallery copy and the cancel cleanup, are cancelled when it leaves.
    val coroutineScope = rememberCoroutineScope()

    // TakePicture writes into the URI given to launch and reports only success or failure, so the
    // new photo is found again through photoFromCameraFile. The showCamera flag is cleared in both
    // cases.
    val cameraLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.TakePicture()) { isSuccess ->
            model.isToShowCamera(false)
            if (isSuccess) {
                photoFromCameraFile?.let { model.updateCapturedPhotos(it) }
            }
        }

    // The flag is cleared before anything else; a null uri means the picker returned nothing, and
    // no photo is added.
    val galleryLauncher =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent())
        { uri: Uri? ->
            model.isToShowGallery(false)
            if (uri != null) {
                coroutineScope.launch {
                    // Captured photos are always local files, so the picked content is copied into
                    // one too; a failed copy shows the photo error instead.
                    copyPickedPhoto(theContext, uri, model, uiState)
                }
            }
        }

    // Answers the request made from the showCamera block when CAMERA was not granted. On a grant
    // it repeats the granted branch: new temp file, then camera. On refusal it publishes the
    // permission-error event and raises showDenied.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permission ->
        if (permission) {
            model.isToDeniedMessage(false)
            // The UUID keeps the prefix distinct for each launch; createTempFile still adds its
            // own random part and the .jpg suffix.
            photoFromCameraFile = createImageFile(theContext, "photo-temp-${UUID.randomUUID()}")
            val uri = getUri(theContext, photoFromCameraFile!!)
            cameraLauncher.launch(uri)
        } else {
            EventPublicationService.publish(
                eventWithDefaultParameters(
                    RwEventData.RwEventAction.CHECKIN_CAMERA_PERMISSION_ERROR_SHOWN,
                    state,
                    model
                )
            )
            model.isToDeniedMessage(true)
        }
    }
    // Black outer column holding the custom header row and then the scrollable content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .padding(start = 0.dp, end = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Replaces the action bar hidden in onCreateView, with Cancel and Done at the edges and
        // the title between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .padding(start = 0.dp, end = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
        ) {
            // Publishes the cancel event first, then leaves only when model.isToExit() returns
            // true; otherwise nothing here navigates.
            TextButton(
                onClick = {
                    EventPublicationService.publish(
                        eventWithDefaultParameters(RwEventData.RwEventAction.CHECKIN_CANCEL_CLICKED, state, model)
                            .build()
                    )
                    if (model.isToExit()) {
                        homeFinish(activity)
                    }
                }
            ) {
                Text(text = "Cancel", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(
                text = stringResource(R.string.txtDelivery),
                modifier = Modifier.padding(10.dp), color = Color.White,
                textAlign = TextAlign.Center
            )
            TextButton(
                onClick = {
                    EventPublicationService.publish(
                        eventWithDefaultParameters(RwEventData.RwEventAction.CHECKIN_DONE_CLICKED, state, model)
                            .build()
                    )
                    val podMetadata = PodMetadata(
                        stopId = stop._stopId.toString(),
                        routeId = stop._routeId.toString(),
                        checkinId = checkInId,
                        accountId = RwApp.current.user._accountId.toString()
                    )
                    var signatureImagesResult: String? = null
                    if (state.capturedSignature != null) {
                        // The returned value becomes CheckinInfo.signatureId; the callback deletes
                        // the local signature file, so the file must not be used again once it has
                        // run.
                        signatureImagesResult = UploadPhotoManager.get(activity!!.applicationContext).submitForUpload(state.capturedSignature!!, podMetadata) {
                            state.capturedSignature!!.delete()
                        }
                    }

                    val imagesResult = UploadPhotoManager.get(activity!!.applicationContext).submitForUpload(state.capturedPhotos, podMetadata) {
                        state.capturedPhotos.forEach { it.delete() }
                    }

                    val checkinInfo = CheckinInfo(
                        signatureId = signatureImagesResult,
                        photosIds = imagesResult,
                        notes = model.checkInComment
                    )
                    finishWithResult(activity, checkinInfo, stop, checkInId)
                }) {
                Text(text = "Done", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // height(screenHeightDp) fixes the content to the screen height inside the scroll
        // container, e.g. 780 dp on a 780 dp tall screen, with the check-in padding applied inside
        // that height.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .fillMaxSize()
                .height(LocalConfiguration.current.screenHeightDp.dp)
                .background(colorResource(id = R.color.colorBackground))
                .padding(
                    start = dimensionResource(id = R.dimen.padding_horizontal_checkin),
                    top = dimensionResource(id = R.dimen.padding_vertical_checkin),
                    end = dimensionResource(id = R.dimen.padding_horizontal_checkin),
                    bottom = dimensionResource(id = R.dimen.padding_vertical_checkin)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            RwItemsCard(stop)
            Spacer(modifier = Modifier.padding(16.dp))
            // With no user, the photo cards are left out and a log line is written; the items card
            // and the note card still show.
            RwApp.current.user.let {
                if (it != null) {
                    // Photos are offered only when POD is enabled for the page and the stop asks
                    // for a photo.
                    if (podEnabled && stop.podPhoto) {
                        // The list card with Add Another replaces the empty photo card as soon as
                        // the first photo is in capturedPhotos.
                        if (state.capturedPhotos.isNotEmpty()) {
                            RWShowImageCard(state.capturedPhotos, model)
                        } else {
                            RWPhotoCard(model)
                        }
                        Spacer(modifier = Modifier.padding(8.dp))
                    }
                } else {
                    RwLog.log("RwCheckinPage", "Check in page opened without applied user", 0)
                }
            }
            // Shown in every case, whatever the POD and user state.
            RWNoteCard(model)
        }
    }
    // Always enabled, so system back takes the same isToExit path as Cancel instead of popping the
    // fragment, though without the cancel tracking event.
    BackHandler(true) {
        if (model.isToExit()) {
            homeFinish(activity)
        }
    }
    // Runs during composition, so the flag is cleared before each launch; while it stayed true,
    // every recomposition would publish the event and launch again.
    if (state.showCamera) {
        EventPublicationService.publish(
            eventWithDefaultParameters(RwEventData.RwEventAction.CHECKIN_TAKE_PHOTO_CLICKED, state, model)
        )
        // Checked on each request, so a permission revoked in settings sends the flow to the
        // request launcher.
        val permissionCheckResult = ContextCompat.checkSelfPermission(theContext, Manifest.permission.CAMERA)
        if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
            // Permission granted
            model.isToShowCamera(false)
            model.isToDeniedMessage(false)
            photoFromCameraFile = createImageFile(theContext, "photo-temp-${UUID.randomUUID()}")
            val uri = getUri(theContext, photoFromCameraFile!!)
            cameraLauncher.launch(uri)
        } else {
            model.isToShowCamera(false)
            // Cleared before the request so recomposition does not repeat it; the launcher
            // callback continues the flow.
            launcher.launch(Manifest.permission.CAMERA)
        }
    }

    if (state.showGallery) {
        EventPublicationService.publish(
            eventWithDefaultParameters(RwEventData.RwEventAction.CHECKIN_BROWSE_PHOTO_CLICKED, state, model)
        )
        galleryLauncher.launch("image/*")
    }
    // Yes, Cancel deletes the captured files in a coroutine and leaves the page; Keep Editing and
    // outside taps only hide the dialog.
    if (state.cancelCheckIn) {
        CancelDialog(cancelCheckIn = {
            coroutineScope.launch {
                // Drop the files captured for the abandoned check-in
                state.capturedPhotos.forEach { it.delete() }
                state.capturedSignature?.delete()
            }
            model.hideCancelCheckIn()
            homeFinish(activity)
        }) {
            model.hideCancelCheckIn()
        }
    }
    // Open Settings opens this app's details page, where the camera permission can be granted by
    // hand; showDenied is cleared first, so the dialog is gone on return.
    if (state.showDenied) {
        DeniedDialog(onDismiss = {
            model.isToDeniedMessage(false)
        }) {
            model.isToDeniedMessage(false)
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity?.packageName, null)
            )
            activity?.startActivity(intent)
        }
    }
    // Single-button dialog; any dismissal clears showPhotoError.
    if (state.showPhotoError) {
        ErrorMessageDialog {
            model.hidePhotoError()
        }
    }
    // Each choice lowers this flag and raises showGallery or showCamera, whose blocks above act on
    // the next composition.
    if (state.showChooseGalleryCamera) {
        EventPublicationService.publish(
            eventWithDefaultParameters(RwEventData.RwEventAction.CHECKIN_ADD_ANOTHER_CLICKED, state, model)
        )
        AddAnotherPhotoDialog(
            browsePhoto = {
                model.isToShowChooseGalleryCamera(false)
                model.isToShowGallery(true)
            },
            launchCamera = {
                model.isToShowChooseGalleryCamera(false)
                model.isToShowCamera(true)
            },
            {
                // The third argument is cancelDialog, which also handles back and outside taps
                // through onDismissRequest.
                EventPublicationService.publish(
                    eventWithDefaultParameters(
                        RwEventData.RwEventAction.CHECKIN_ADD_ANOTHER_CANCEL_CLICKED,
                        state,
                        model
                    )
                )
                model.isToShowChooseGalleryCamera(false)
            }
        )
    }
}

/**
 * The field shows checkInComment and writes every edit back through updateCheckInComment, so the
 * view model alone holds the text; Done and the tracking events read it from there.
 */
@Composable
fun RWNoteCard(checkinViewModel: RwCheckinViewModel) {
    Text(
        text = stringResource(R.string.txtCheckInComments),
        style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Normal)
    )
    Spacer(modifier = Modifier.padding(4.dp))

    val comment = checkinViewModel.checkInComment
    // The field is at least 100 dp tall and grows with its text; a white cursor and text are set
    // to match the black page.
    BasicTextField(
        value = comment,
        onValueChange = { newValue ->
            checkinViewModel.updateCheckInComment(newValue) },
        modifier = Modifier
                .fillMaxSize()
                .defaultMinSize(minHeight = 100.dp)
                .border(width = 1.dp, color = Color.White)
                .padding(start = 8.dp, top = 8.dp)
                .width(IntrinsicSize.Min),
            cursorBrush = SolidColor(Color.White),
            textStyle = LocalTextStyle.current.copy(color = Color.White, textAlign = TextAlign.Start)
    )
}

@Composable
fun RwSignatureCard(checkinViewModel: RwCheckinViewModel) {
    val theContext = LocalContext.current
    // Fixed 200 dp rounded card; SpaceBetween spreads the icon, title and button over its height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(dimensionResource(id = R.dimen.rounded_corner_shape)))
            .background(colorResource(id = R.color.colorLightSurface))
            .padding(horizontal = 8.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_signature), contentDescription = "signature",
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = stringResource(R.string.txtGetSignature),
            style = TextStyle(color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Normal)
        )
        // The button only shows a short toast; no signature is captured from this card.
        Button(
            onClick = {
                Toast.makeText(theContext, "Signature disabled", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.size(280.dp, 40.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colorResource(id = R.color.light_blue)),
            contentPadding = PaddingValues(horizontal = 64.dp, vertical = 8.dp)
        ) {
            Text(text = "Capture Signature")
        }
    }
}

/**
 * Both buttons only raise showCamera or showGallery in the view model; MainScreen reacts to the
 * flags and starts the camera or the picker.
 */
@Composable
fun RWPhotoCard(checkinViewModel: RwCheckinViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colorResource(id = R.color.colorLightSurface))
            .padding(vertical = 8.dp), verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_take_photo),
            contentDescription = stringResource(R.string.txtAddPhoto),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )
        Text(
            text = stringResource(R.string.txtAddPhoto),
            style = TextStyle(color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Normal)
        )
        Column(modifier = Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Button(
                onClick = { checkinViewModel.isToShowCamera(true) },
                modifier = Modifier
                    .size(280.dp, 40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(id = R.color.light_blue)),
                contentPadding = PaddingValues(horizontal = 64.dp, vertical = 8.dp)
            ) {
                Text(text = "Launch Camera", fontSize = 14.sp, fontWeight = FontWeight.Normal)
            }
            Text(modifier = Modifier.padding(top = 8.dp, bottom = 8.dp) ,text = stringResource(R.string.txtOr), style = TextStyle(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Normal))
            Button(
                onClick = { checkinViewModel.isToShowGallery(true) },
                modifier = Modifier
                    .size(280.dp, 40.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(id = R.color.light_blue)),
                contentPadding = PaddingValues(horizontal = 64.dp, vertical = 8.dp)
            ) {
                Text(text = "Browse For Picture", fontSize = 14.sp, fontWeight = FontWeight.Normal)
            }
        }
    }
}



/**
 * Reading capturedImages through toList subscribes to the SnapshotStateList, so adding a photo
 * recomposes the row with a fresh copy of the list.
 */
@Composable
fun RWShowImageCard(capturedImages: SnapshotStateList<File>, checkinViewModel: RwCheckinViewModel) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colorResource(id = R.color.colorLightSurface))
            .padding(vertical = 8.dp), verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            Text(text = "Photo", style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Normal))
            Image(
                painter = painterResource(R.drawable.check_circle_outline),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp, top = 4.dp)
                    .height(16.dp)
                    .width(16.dp)
            )
        }
        Divider(modifier = Modifier.padding(start = 8.dp, top = 8.dp), color = Color.Gray, thickness = 2.dp)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 20.dp),
        ) {
            items(capturedImages.toList()) { item ->
                Image(
                    modifier = Modifier
                        .padding(2.dp)
                        .size(40.dp),
                    painter = rememberAsyncImagePainter(model = item),
                    alignment = Alignment.CenterStart,
                    contentDescription = item.name,
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Divider(modifier = Modifier.padding(start = 8.dp, top = 8.dp), color = Color.Gray, thickness = 2.dp)
        // Raises showChooseGalleryCamera; MainScreen then shows AddAnotherPhotoDialog.
        TextButton(
            onClick = { checkinViewModel.isToShowChooseGalleryCamera(true) },
            modifier = Modifier
                .padding(end = 8.dp, bottom = 4.dp)
                .align(Alignment.End)
        ) {
            Text(text = "Add Another", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Camera is the confirm button and browse the dismiss button; back and outside taps call
 * cancelDialog.
 */
@Composable
fun AddAnotherPhotoDialog(browsePhoto: () -> Unit, launchCamera: () -> Unit, cancelDialog: () -> Unit) {
    AlertDialog(
        confirmButton = {
            TextButton(
                onClick = launchCamera
            ) {
                Text(text = "Launch Camera")
            }
        },
        onDismissRequest = cancelDialog,
        dismissButton = {
            TextButton(
                onClick = browsePhoto
            ) {
                Text(text = "Browse For Picture")
            }
        },
        title = { Text(text = "Please select") },
        containerColor = Color.White
    )
}

/**
 * Both Ok and outside taps call onDismiss, so the dialog cannot stay open after any interaction.
 */
@Composable
fun ErrorMessageDialog(onDismiss: () -> Unit) {
    AlertDialog(
        confirmButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text(text = "Ok")
            }
        },
        onDismissRequest = onDismiss,
        title = { Text(text = "Failed to get picture, please try again") },
        containerColor = Color.White
    )
}

/**
 * Cancel and outside taps dismiss; only Open Settings calls onOpenSettings.
 */
@Composable
fun DeniedDialog(onDismiss: () -> Unit, onOpenSettings: () -> Unit) {
    AlertDialog(
        confirmButton = {
            TextButton(
                onClick = onOpenSettings
            ) {
                Text(text = "Open Settings")
            }
        },
        onDismissRequest = onDismiss,
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text(text = "Cancel")
            }
        },
        title = { Text(text = "Camera permission denied") },
        containerColor = Color.White
    )
}

/**
 * Keep Editing is both the confirm button and the outside-tap action, so any accidental dismissal
 * keeps the check-in; only Yes, Cancel calls cancelCheckIn.
 */
@Composable
fun CancelDialog(cancelCheckIn: () -> Unit, keepEditing: () -> Unit) {
    AlertDialog(
        confirmButton = {
            TextButton(
                onClick = keepEditing
            ) {
                Text(text = "Keep Editing")
            }
        },
        onDismissRequest = keepEditing,
        dismissButton = {
            TextButton(
                onClick = cancelCheckIn
            ) {
                Text(text = "Yes, Cancel")
            }
        },
        title = { Text(text = "Are you sure you want to cancel your checkin? All your work will be lost.") },
        containerColor = Color.White
    )
}

/**
 * The authority must match a FileProvider declared by the app, and the file must lie under a path
 * that provider exposes, or getUriForFile throws IllegalArgumentException.
 */
private fun getUri(context: Context, file: File): Uri {
    return FileProvider.getUriForFile(context, "com.talmeza.android.provider", file)
}

/**
 * Info, stop and check-in id go back to the host as one CheckinResult under RESULT_BUNDLE_KEY;
 * RwHome's result listener closes the page. A null info marks the check-in as not submitted. The
 * activity must be an RwHome; the cast throws for anything else, including null.
 */
fun finishWithResult(activity: Activity?, checkIngInfo: CheckinInfo?, stop: RwStop?, checkInId: String?) {
    if (activity != null)
        activity.hideKeyboard()
    val bundle = Bundle()
    // setFragmentResult hands the bundle to a listener registered for RESULT_KEY; with none
    // active, FragmentManager keeps it until one registers, and a later result under the same key
    // replaces it.
    bundle.putParcelable(RwCheckinPageFragment.RESULT_BUNDLE_KEY, RwCheckinPageFragment.CheckinResult(stop, checkInId, checkIngInfo))
    val fragment = activity as RwHome
    fragment.supportFragmentManager.setFragmentResult(RwCheckinPageFragment.RESULT_KEY, bundle)
}

/**
 * Same three parameters as eventWithStateParameters, but signature and photos come from the view
 * model's uiState and notes from checkInComment: a signature, a non-empty comment and three photos
 * give true, true, 3. It returns an unbuilt builder, which callers either build or pass straight
 * to publish.
 */
fun eventWithDefaultParameters(action: RwEventData.RwEventAction, checkinUiState: RwCheckinUIState, checkinViewModel: RwCheckinViewModel): TrackingEvent.Builder = TrackingEvent.Builder(action)
    .data(RwEventData.RwEventParam.CHECKIN_HAS_SIGNATURE, checkinUiState.capturedSignature != null)
    .data(RwEventData.RwEventParam.CHECKIN_HAS_NOTES, checkinViewModel.checkInComment.isNotEmpty())
    .data(RwEventData.RwEventParam.CHECKIN_NUM_PHOTOS, checkinUiState.capturedPhotos.size)

/**
 * The keyboard is hidden before navigating away. The page is left without a check-in: a result
 * without info, so the host only closes the page. The same RwHome requirement as finishWithResult
 * applies: any other value, including null, makes the cast throw.
 */
fun homeFinish(activity: Activity?) {
    if (activity != null)
        activity.hideKeyboard()
    // Stop and check-in id are sent as null too, not only the info.
    finishWithResult(activity, null, null, null)
}
