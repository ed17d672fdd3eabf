/*
 * Shows a post's comments, likes or flips in a Compose modal bottom sheet hosted by a dialog
 * fragment. The newInstance factory packs the post and options into arguments, onCreate unpacks
 * them into the commentary, likes and flips view models, and onCreateView composes
 * ModalBottomSheet. That composable saves its coroutine scope and sheet state in fields so the
 * dialog's back-key listener can animate the sheet closed. It picks the list through displayType,
 * lays the comment input bar over the sheet only while the sheet is past half the screen, and
 * dismisses the fragment once the sheet returns to hidden after first showing. Confirmation
 * dialogs and error toasts are driven by flags and error state read from the view models.
 */
package com.flipboard.commentary

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import buttons.ActionButton
import buttons.ButtonStyles
import coil.ImageLoader
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsViewModel
import core.CommentThreadState
import app.commentary.CommentaryComposableSingletons
import core.DisplayType
import app.commentary.CommentItem
import core.emptyCommentThread
import core.R as CoreR
import designsystem.R
import dialog.ConfirmationDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mention.Mention
import theme.AppTheme
import util.hideKeyboard
import util.rememberFlowWithLifecycle

@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class)
class CommentaryComposeBottomSheet : BaseBottomSheetFragment() {

    /**
     * Each of these four view models is scoped to this fragment through viewModels(), so they live
     * as long as the sheet and are shared by every composable below.
     */
    private val commentaryViewModel: CommentaryViewModel by viewModels()
    private val mentionsViewModel: MentionsViewModel by viewModels()
    private val likesViewModel: LikesCommentaryViewModel by viewModels()
    private val flipsViewModel: FlipsCommentaryViewModel by viewModels()
    /**
     * Must be assigned before the view is composed, because the input bar and the mention
     * suggestion rows read it during composition.
     */
    lateinit var imageLoader: ImageLoader
    /**
     * Edit text whose keyboard is hidden after each comment action; stays null until setHostView
     * is called, and then no keyboard is hidden.
     */
    private var hostView: AppCompatEditText? = null
    /**
     * Filled in by ModalBottomSheet on each composition and read by the back-key listener in
     * onCreateDialog; null until the sheet is first composed.
     */
    private var coroutineScope: CoroutineScope? = null
    private var sheetState: ModalBottomSheetState? = null


    /**
     * Shows the error as a long toast when the state is Error and then clears the commentary view
     * model's error. A null or blank message falls back to the generic error string. Other states
     * show nothing.
     */
    @Composable
    private fun displayGenericCommentaryError(error: CommentaryErrorState) {
        if (error is CommentaryErrorState.Error) {
            val errorMessage: String? = error.error.message
            Toast.makeText(
                this.requireContext(),
                if (errorMessage == null || errorMessage.isBlank()) this.getString(
                    R.string.error_generic
                ) else error.error.message,
                Toast.LENGTH_LONG
            ).show()
            this.commentaryViewModel.clearError()
        }
    }

    @Composable
    private fun displayToxicCommentDialogIfPresent() {
        // Visible while the view model flags the pending comment as toxic; confirming goes back to
        // editing and the dismiss button posts the comment unchanged.
        AnimatedVisibility(visible = commentaryViewModel.showToxicCommentWarning) {
            // Plain (non-state) flag so that only the first button press is handled
            var isActionPending = remember { true }
            // Both buttons check and reset the same flag, so once either one acts, further presses
            // within this composition do nothing.
            ConfirmationDialog(
                onConfirm = {
                    if (isActionPending) {
                        isActionPending = false
                        commentaryViewModel.editToxicComment()
                    }
                },
                confirmText = stringResource(R.string.edit_comment),
                dismissText = stringResource(R.string.post_anyway),
                onDismissButtonClick = {
                    if (isActionPending) {
                        isActionPending = false
                        commentaryViewModel.postToxicComment()
                    }
                },
                title = CommentaryComposableSingletons.standaloneLabel,
                text = { Text(text = commentaryViewModel.toxicCommentMessage) },
            )
        }
    }

    @Composable
    private fun displayReportConfirmationDialogIfPresent() {
        // The report, delete and block dialogs share one pattern: the view model flag shows the
        // dialog, confirm runs the action and a dismiss request clears the flag.
        AnimatedVisibility(visible = commentaryViewModel.showReportConfirmation) {
            ConfirmationDialog(
                onConfirm = { commentaryViewModel.reportComment() },
                confirmText = stringResource(R.string.report),
                onDismissRequest = { commentaryViewModel.dismissReportConfirmation() },
                dismissText = stringResource(R.string.cancel),
                title = CommentaryComposableSingletons.firstPairSharedLabel,
                text = CommentaryComposableSingletons.firstPairLabel,
            )
        }
    }

    @Composable
    private fun displayDeleteConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.showDeleteConfirmation) {
            ConfirmationDialog(
                onConfirm = { commentaryViewModel.deleteComment() },
                confirmText = stringResource(R.string.delete),
                onDismissRequest = { commentaryViewModel.dismissDeleteConfirmation() },
                dismissText = stringResource(R.string.cancel),
                title = CommentaryComposableSingletons.secondPairSharedLabel,
                text = CommentaryComposableSingletons.secondPairLabel,
            )
        }
    }

    @Composable
    private fun displayBlockUserConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.showBlockUserConfirmation) {
            ConfirmationDialog(
                onConfirm = { commentaryViewModel.blockUser() },
                confirmText = stringResource(R.string.block_user),
                onDismissRequest = { commentaryViewModel.dismissBlockUserConfirmation() },
                dismissText = stringResource(R.string.cancel),
                title = CommentaryComposableSingletons.thirdPairSharedLabel,
                text = CommentaryComposableSingletons.thirdPairLabel,
            )
        }
    }

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    @Composable
    fun ModalBottomSheet() {
        val scope = rememberCoroutineScope()
        coroutineScope = scope
        val modalSheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden, skipHalfExpanded = false)
        // Stored so that onCreateDialog's back-key handler can call hide() with the same state the
        // layout uses.
        sheetState = modalSheetState
        var hasBeenExpanded by remember { mutableStateOf(false) }
        // Read once at first composition; later changes to commentItem.canComment are not seen
        // here.
        val canComment by remember { mutableStateOf(commentaryViewModel.commentItem.canComment) }
        var bottomBarHeight by remember { mutableStateOf(0) }
        // Top edge of the sheet content in root coordinates. Float.MAX_VALUE keeps isSheetExpanded
        // false until the spacer inside the sheet is first laid out.
        var sheetOffset by remember { mutableStateOf(Float.MAX_VALUE) }
        val screenHeight = with(LocalDensity.current) { LocalConfiguration.current.screenHeightDp.dp.roundToPx() }
        val halfScreenDivisor = 2
        // The sheet counts as expanded when its top edge is above half of the height left over the
        // input bar. With a 2000 px screen and a 200 px bar the threshold is (2000 - 200) / 2 =
        // 900, so a top edge at y 800 is expanded and one at y 1200 is not. screenHeight is
        // captured when this is first remembered.
        val isSheetExpanded by remember {
            derivedStateOf { sheetOffset < (screenHeight - bottomBarHeight) / halfScreenDivisor }
        }
        val isLoading = commentaryViewModel.isLoading
        val commentThread by rememberFlowWithLifecycle(commentaryViewModel.commentThread)
            .collectAsState(emptyCommentThread())
        val commentReplyState by rememberFlowWithLifecycle(commentaryViewModel.commentReplyState)
            .collectAsState(CommentReplyState.Idle)
        val mentionSuggestions by rememberFlowWithLifecycle(mentionsViewModel.suggestions).collectAsState(emptyList())
        val currentMentions by rememberFlowWithLifecycle(mentionsViewModel.mentions).collectAsState(emptyList())
        val commentCount = commentaryViewModel.commentCount.collectAsState().value
        val errorState = commentaryViewModel.errorState.collectAsState().value
        val cornerRadius = 16
        val sheetShape = RoundedCornerShape(topStart = cornerRadius.dp, topEnd = cornerRadius.dp)
        val scrimColor = colorResource(R.color.bottom_sheet_scrim)
        val sheetModifier = Modifier.fillMaxSize().background(Color.Transparent)
        // The sheet has no background content; everything is drawn in sheetContent, and the scrim
        // dims what is behind the dialog.
        ModalBottomSheetLayout(
            sheetContent = {
                Spacer(Modifier.onGloballyPositioned { sheetOffset = it.positionInRoot().y })
                val bottomPadding = if (canComment && isSheetExpanded && !isLoading) {
                    // When the input bar is shown it sits over the bottom of the sheet, so the
                    // list gets bottom padding of the bar's measured height, converted from pixels
                    // to dp, so its last rows can scroll clear of the bar.
                    with(LocalDensity.current) { bottomBarHeight.toDp() }
                } else {
                    0.dp
                }
                BottomSheetContent(
                    modifier = Modifier.padding(bottom = bottomPadding),
                    commentThread = commentThread,
                    mentionSuggestions = mentionSuggestions,
                    commentCount = commentCount,
                    genericErrorState = errorState,
                )
            },
            modifier = sheetModifier,
            sheetState = modalSheetState,
            sheetShape = sheetShape,
            scrimColor = scrimColor,
            content = CommentaryComposableSingletons.emptyContent,
        )
        // Drawn after the sheet layout so it stays on top of it. It slides in and out by its own
        // full height over 200 ms and only while commenting is allowed, the sheet is expanded and
        // the thread is not loading.
        AnimatedVisibility(
            visible = canComment && isSheetExpanded && !isLoading,
            enter = slideInVertically(tween(durationMillis = 200)) { fullHeight -> fullHeight },
            exit = slideOutVertically(tween(durationMillis = 200)) { fullHeight -> fullHeight },
        ) {
            Box {
                BottomBar(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .onSizeChanged { bottomBarHeight = it.height },
                    commentReplyState = commentReplyState,
                    currentMentions = currentMentions,
                )
            }
        }
        // Runs whenever the sheet settles in a new state. The first time it is hidden (the initial
        // state) it marks the sheet as shown and animates it up. Any later return to hidden, from
        // a swipe down or the back key, dismisses the fragment.
        LaunchedEffect(modalSheetState.currentValue) {
            if (modalSheetState.currentValue == ModalBottomSheetValue.Hidden) {
                if (hasBeenExpanded) {
                    dismiss()
                } else {
                    hasBeenExpanded = true
                    modalSheetState.show()
                }
            }
        }
    }

    @Composable
    fun BottomBar(
        modifier: Modifier = Modifier,
        commentReplyState: CommentReplyState,
        currentMentions: List<Mention>,
    ) {
        Surface(
            modifier = modifier.wrapContentHeight(),
            elevation = 8.dp,
        ) {
            Column {
                val replyTarget = commentaryViewModel.replyTarget
                if (replyTarget != null) {
                    // A reply target without display text still shows the banner, with an empty
                    // name.
                    ReplyingToBanner(replyTarget.displayText ?: "", { commentaryViewModel.cancelReply() })
                }
                CommentInputBar(
                    commentReplyState,
                    commentaryViewModel.inputState,
                    currentMentions,
                    imageLoader,
                    { action -> handleCommentAction(action) },
                    { query -> mentionsViewModel.onQueryChanged(query) },
                    { mention -> mentionsViewModel.onMentionSelected(mention) },
                    { link -> openSectionLink(link) },
                    { commentaryViewModel.onLoginRequested() },
                )
            }
        }
    }

    @Composable
    fun ColumnScope.BottomSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThreadState,
        mentionSuggestions: List<Mention>,
        commentCount: Int,
        genericErrorState: CommentaryErrorState,
    ) {
        when (commentaryViewModel.displayType) {
            DisplayType.COMMENTS -> CommentsSheetContent(
                modifier,
                commentThread,
                mentionSuggestions,
                commentCount,
                genericErrorState,
            )
            DisplayType.LIKES -> LikesSheetContent()
            DisplayType.FLIPS -> FlipsSheetContent()
            else -> Unit
        }
    }

    @Composable
    fun CommentsSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThreadState,
        mentionSuggestions: List<Mention>,
        commentCount: Int,
        commentaryErrorState: CommentaryErrorState,
    ) {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.showFullCaption
        val listState = rememberLazyListState()
        LazyColumn(
            modifier = modifier.fillMaxSize().background(colorResource(R.color.comments_background)),
            state = listState,
        ) {
            if (mentionSuggestions.isNotEmpty()) {
                addMentionSuggestionItems(this, mentionSuggestions)
            } else {
                // Passes true for likesSharesVisible, so on this tab the flip attribution header
                // can appear; the likes and flips tabs pass false.
                addContextHeaders(this, commentItem, showFullCaption, true)
                addCommentCountHeader(this, commentCount)
                addCommentItems(this, commentThread.likesSharesVisible, commentThread.myCommentId, commentThread.comments)
                if (commentThread.hasMoreComments) {
                    moreCommentsItem(this)
                }
            }
        }
        // These dialogs and the error toast are composed after the list on each pass, each one
        // deciding for itself from view model state whether to appear.
        displayBlockUserConfirmationDialogIfPresent()
        displayDeleteConfirmationDialogIfPresent()
        displayReportConfirmationDialogIfPresent()
        displayToxicCommentDialogIfPresent()
        displayGenericCommentaryError(commentaryErrorState)
    }

    @Composable
    fun LikesSheetContent() {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.showFullCaption
        val likes by rememberFlowWithLifecycle(likesViewModel.items).collectAsState(emptyList())
        val errorState = likesViewModel.errorState.collectAsState()
        // Any error is shown once as a toast and then cleared in the likes view model; the shared
        // helper clears the commentary view model's error as well.
        if (errorState.value != CommentaryErrorState.None) {
            displayGenericCommentaryError(errorState.value)
            likesViewModel.clearError()
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                addContextHeaders(this, commentItem, showFullCaption, false)
                item(key = "likesCount") {
                    LikesCountHeader(likes.size)
                }
                items(likes, key = { like -> like.id }) { like ->
                    LikeRow(like, commentItem, ::openSectionLink)
                }
            }
        }
    }

    @Composable
    fun FlipsSheetContent() {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.showFullCaption
        val flips by rememberFlowWithLifecycle(flipsViewModel.items).collectAsState(emptyList())
        val errorState = flipsViewModel.errorState.collectAsState()
        if (errorState.value != CommentaryErrorState.None) {
            displayGenericCommentaryError(errorState.value)
            flipsViewModel.clearError()
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                addContextHeaders(this, commentItem, showFullCaption, false)
                item(key = "flipsCount") {
                    FlipsCountHeader(flips.size)
                }
                // Flip rows are given no key, so the lazy list tracks them by position.
                items(flips) { flip ->
                    FlipRow(flip, ::openSectionLink)
                }
            }
        }
    }

    /**
     * Opens the first section link whose name equals the mention's display name. A null list or no
     * match does nothing.
     */
    private fun openMatchingSectionLink(mention: Mention, list: List<ValidSectionLink>?) {
        val matchingLink = list?.firstOrNull { sl -> sl.name == mention.authorDisplayName }
        if (matchingLink != null) {
            openSectionLink(matchingLink)
        }
    }

    /**
     * Every comment action goes to the view model first; the keyboard is then hidden on the host
     * edit text if one has been set.
     */
    private fun handleCommentAction(action: CommentaryAction) {
        this.commentaryViewModel.onCommentAction(action)
        this.hostView?.let(::hideKeyboard)
    }


    /**
     * Without a context (the fragment is not attached) the link is ignored; otherwise the view
     * model's navigator starts it with the stored navigation context.
     */
    private fun openSectionLink(link: ValidSectionLink) {
        val context: Context? = this.getContext()
        if (context != null) {
            this.commentaryViewModel.getSectionNavigator()
                .forLink(link).start(context, this.commentaryViewModel.getNavContext())
        }
    }

    private fun addCommentCountHeader(scope: LazyListScope, count: Int) {
        scope.item(key = "commentCount") {
            CommentCountHeader(count)
        }
    }

    /**
     * Comment rows are keyed by comment id, so rows keep their state when comments are added or
     * removed. Mention taps inside a comment look up that comment's own section links.
     */
    private fun addCommentItems(
        scope: LazyListScope,
        likesSharesVisible: Boolean,
        myCommentId: String?,
        comments: List<Commentary>,
    ) {
        scope.items(comments, key = { comment -> comment.id }) { comment ->
            CommentRow(comment, myCommentId, likesSharesVisible, ::handleCommentAction) { mention ->
                openMatchingSectionLink(mention, comment.sectionLinks)
            }
        }
    }

    /**
     * A status post gets a plain header that scrolls away; any other post gets a sticky header
     * that stays pinned at the top while its comments scroll under it. The flip attribution row is
     * added only when likesSharesVisible is true and the post has flip details.
     */
    private fun addContextHeaders(
        scope: LazyListScope,
        commentItem: CommentItem,
        showFullCaption: Boolean,
        likesSharesVisible: Boolean,
    ) {
        if (commentItem.item.isStatus) {
            scope.item(key = "contextStatusHeader") {
                StatusContextHeader(commentItem, showFullCaption, ::openSectionLink)
            }
        } else {
            scope.stickyHeader(key = "contextItemHeader") {
                ContextItemHeader(commentItem)
            }
        }
        if (likesSharesVisible) {
            val flipDetails = commentItem.flipDetails
            if (flipDetails != null) {
                scope.item(key = "flipAttribution") {
                    FlipAttributionHeader(flipDetails, commentItem, showFullCaption, ::openSectionLink)
                }
            }
        }
    }

    private fun addMentionSuggestionItems(scope: LazyListScope, suggestions: List<Mention>) {
        // User ids are the keys here, so two people with the same display name both get a row.
        scope.items(suggestions, key = { mention -> mention.userid ?: mention.authorDisplayName }) { mention ->
            MentionSuggestionRow(mention, imageLoader) { mentionsViewModel.onMentionSelected(mention) }
        }
    }

    /**
     * Appended after the comments only when the thread reports more to load; pressing it asks the
     * view model for the next batch.
     */
    private fun moreCommentsItem(scope: LazyListScope) {
        scope.item(key = "loadMoreCommentsButton") {
            ActionButton(
                stringResource(R.string.load_more_comments),
                { commentaryViewModel.loadMoreComments() },
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = ButtonStyles.secondary,
            )
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Frameless style so the Compose sheet draws its own shape and scrim.
        this.setStyle(STYLE_NO_FRAME, CoreR.style.CommentaryBottomSheet)
        val arguments = this.getArguments()
        val commentItem = arguments?.getParcelable<CommentItem>("argument_comment_item")
        // Without a comment item there is nothing to show, so the fragment dismisses itself and no
        // view model is initialised.
        if (commentItem == null) {
            this.dismiss()
        } else {
            val showFullCaption = this.getArguments()?.getBoolean("argument_show_full_caption") ?: false
            // API 33 and newer use the typed getSerializable; older versions cast the untyped
            // result. A missing or mismatched value falls back to the comments view.
            val displayType = (if (Build.VERSION.SDK_INT >= 33) {
                this.getArguments()?.getSerializable("argument_commentary_display_type", DisplayType::class.java)
            } else {
                this.getArguments()?.getSerializable("argument_commentary_display_type") as? DisplayType
            }) ?: DisplayType.COMMENTS
            // Defaults to "social_card" when the caller gave no navigation context; this is the
            // context later passed to the section navigator.
            val navContext = this.getArguments()?.getString("argument_nav_context") ?: "social_card"
            this.commentaryViewModel.init(commentItem, showFullCaption, navContext, displayType)
            // Likes and flips are loaded up front whatever the display type, so they are ready if
            // the display type changes.
            this.likesViewModel.load(commentItem)
            this.flipsViewModel.load(commentItem)
            this.commentaryViewModel.setDisplayType(displayType)
        }
    }

    /**
     * Disables cancelling by touch outside or by the dialog's own cancel path, so the sheet's
     * state, not the dialog, decides when the fragment closes.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Back key hides the sheet with its animation instead of closing the dialog at once
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                coroutineScope?.launch { sheetState?.hide() }
                true
            } else {
                false
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = this.requireContext()
        // The whole UI is one ComposeView, themed and running ModalBottomSheet; no XML layout is
        // inflated.
        return ComposeView(context).apply {
            setContent {
                AppTheme {
                    ModalBottomSheet()
                }
            }
        }
    }

    /**
     * Caller supplies the edit text whose keyboard should be hidden after comment actions.
     */
    fun setHostView(view: AppCompatEditText) {
        this.hostView = view
    }

    companion object {
        /**
         * Builds the fragment with its inputs in the argument bundle; the keys written here are
         * the ones onCreate reads back, and a blank or missing value there falls back to the
         * defaults shown in onCreate.
         */
        fun newInstance(
            commentItem: CommentItem,
            showFullCaption: Boolean,
            navContext: String,
            type: DisplayType,
        ): CommentaryComposeBottomSheet {
            return CommentaryComposeBottomSheet().apply {
                arguments = Bundle().apply {
                    putParcelable("argument_comment_item", commentItem)
                    putBoolean("argument_show_full_caption", showFullCaption)
                    putString("argument_nav_context", navContext)
                    putSerializable("argument_commentary_display_type", type)
                }
            }
        }
    }
}
