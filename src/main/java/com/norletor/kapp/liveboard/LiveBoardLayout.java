/*
 * Builds and runs the live board screen: a layout that inflates its view tree, wires a mirrored
 * workspace canvas with its own input, queue and render threads, and sets up the top bar, bottom
 * bar and several popups. Presentation updates from SessionPresenter arrive through
 * onPresentationInfo, which compares the previous and current state to decide which popups,
 * colours, labels and counters change. Sync state flows through setRenderingSynced,
 * setLocalBoardSyncedAndRendered and the workspace event callbacks, which together toggle the
 * loading spinner, touch blocking, bottom-bar controls and export buttons. resetRender switches to
 * a new render session, stamps it with a fresh generation and restarts the render handler. The
 * static accessors give the separate listener classes read and write access to the private state.
 */
package com.norletor.kapp.liveboard;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.fendevio.protocol.DeviceInformation;
import com.norletor.enw.whiteboardlite.KappProtocolIntegratorBridge;
import com.norletor.enw.whiteboardlite.WorkspaceView;
import com.norletor.kapp.LiveBoardActivity;
import com.norletor.kapp.LiveBoardNameEditText;
import com.norletor.kapp.R;
import com.norletor.kapp.workspace.SimpleWorkspaceView;
import com.norletor.kapp.workspace.ViewportTether;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import unnamed.AnalyticsEventLogger;
import unnamed.AppContext;
import unnamed.Analytics;
import unnamed.EncryptedSharedPreferences;
import unnamed.Backend;
import unnamed.BackgroundResetListener;
import unnamed.BottomBarCallbacks;
import unnamed.ConcealClickListener;
import unnamed.ControlsClickListener;
import unnamed.DrawModeActiveClickListener;
import unnamed.DrawModeClickListener;
import unnamed.EnabledAwareClickListener;
import unnamed.FirstElementCallable;
import unnamed.FollowHostClickListener;
import unnamed.ForwardClickListener;
import unnamed.HandlerProvider;
import unnamed.HideLayoutClickListener;
import unnamed.InkInputReader;
import unnamed.InkMessageQueue;
import unnamed.InputHost;
import unnamed.LayoutReadyListener;
import unnamed.LiveBoardHelpClickListener;
import unnamed.LiveBoardRedoClickListener;
import unnamed.LiveBoardUndoClickListener;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageQueue;
import unnamed.MessageQueueRunnable;
import unnamed.ScanGuestClickListener;
import unnamed.SendLinkButtonListener;
import unnamed.SessionManager;
import unnamed.SessionPresenter;
import unnamed.SharingOptionsClickListener;
import unnamed.ShowLayoutClickListener;
import unnamed.SnapshotEnableAnimListener;
import unnamed.StatusText;
import unnamed.MessageCursor;
import unnamed.ClearInkClickListener;
import unnamed.LiveModeClickListener;
import unnamed.ToggleClickListener;
import unnamed.ToolSelectionListener;
import unnamed.TouchConsumerListener;
import unnamed.UiExecutor;
import unnamed.ViewFadeOutListener;
import unnamed.ViewerUrls;
import unnamed.ViewingActivityClickListener;
import unnamed.ViewportLayoutListener;
import unnamed.WhiteboardLiteFactory;
import unnamed.WorkExecutor;

/**
 * Layout for the live board screen. */
public class LiveBoardLayout extends ConnectionLayout {
    /**
     * Used as the tag for every Logger call here and as the name handed to each HandlerProvider
     * that dismissDialog creates.
     */
    private final static String logTag = LiveBoardLayout.class.getSimpleName();
    /**
     * Fallback board status, used as the initial value and whenever setBoardStatus receives null.
     */
    private static final StatusText.Triple defaultBoardStatus = new StatusText.Triple(0, 12289, 0);

    // Views
    private LiveBoardActivity             activity2;
    /**
     * Presenter given to the constructor; onShareButtonClicked calls it to start sharing.
     */
    private SessionPresenter              sessionController;
    /**
     * Package-visible so it can be set before the constructor's default check; the constructor
     * creates a WorkExecutor only if it is still null.
     */
    Executor                              workExecutor;
    Executor                              uiExecutor;
    private SimpleWorkspaceView           workspaceView;
    private View                          touchInterceptor;
    private View                          noContentLayout;
    private View                          blinkView;
    private Animator                      blinkAnimator;
    ProgressBar                           spinner;
    /**
     * Assigned once in the constructor and hidden there; only onTetherAvailable makes it visible,
     * and only when tetherAllowed is set.
     */
    private final Button                  tetherViewportButton;
    private View                          topBar;
    private Button                        disconnectButton;
    private TextView                      statusMessage;
    private LiveBoardNameEditText         sessionNameEdit;
    private Toast                         loadingToast;
    private ImageButton                   exportButton;
    private View                          overflowPopup;
    private TextView                      overflowSessionName;
    private View                          overflowSessionNameSeparator;
    private View                          exportImageButton;
    private View                          exportPdfButton;
    private View                          exportEvernoteButton;
    private View                          exportGoogleDriveButton;
    private View                          connectBoardButton;
    private View                          helpButton;
    private View                          sharingStatusPopup;
    private TextView                      sharingStatusHeading;
    private TextView                      sharingStatusLabel;
    private Button                        sendLinkButton;
    private Button                        optionsLinkButton;
    private View                          boardStatusPopup;
    private TextView                      boardStatusText;
    private View                          popupBackground;
    /**
     * Shown at most once for the stored preference key; onPresentationInfo sets the key when it
     * shows the popup.
     */
    private FadingLayout                  canConnectPopup;
    private View                          remoteStatusPopup;
    private TextView                      remoteStatusHeading;
    private TextView                      remoteStatusLabel;
    private BottomBarLayout               bottomBar;

    // Renderer
    private Handler                             mainHandler;
    /**
     * Replaced on every resetRender: the old handler's looper is quit and a new one comes from
     * dismissDialog.
     */
    private Handler                             renderHandler;
    /**
     * Set by resetRender; onContentLoaded appends incoming messages to it under the current
     * generation.
     */
    private MessageQueue                        renderSession;
    /**
     * A fresh RenderFuture is created on every resetRender; its single result slot is filled once
     * and then run.
     */
    private RenderFuture                        renderTask        = new RenderFuture();
    /**
     * Value returned by the session's sequence counter at the last reset, attached to every
     * message added in onContentLoaded.
     */
    private int                                 generation;
    /**
     * The MessageQueueRunnable posted to the render handler; kept so resetRender can remove it
     * from the old handler and post it to the new one.
     */
    private Runnable                            renderWaiter;

    // UI State
    boolean                               useWorkspaceView = false;
    /**
     * Becomes true when the first content message arrives and nothing here sets it back; with
     * hasSynced and noContentSuppressed it decides whether the empty-state layout shows.
     */
    private boolean                       hasContent;
    /**
     * True while the board is synced and rendered; it drives the touch interceptor, spinner,
     * bottom-bar controls and export buttons.
     */
    private boolean                       hasSynced;
    /**
     * Both sync flags are cleared by setRenderingSynced and setCompletelySyncedAndRendered; while
     * this one is true and remoteSynced is false, a local sync alone does not finish the sync.
     */
    private boolean                       awaitingRemoteSync;
    private boolean                       remoteSynced;
    /**
     * Records a board-popup request made while no anchor rectangle existed; access$28900 consumes
     * it on the next selection change.
     */
    private boolean                       boardPopupPending;
    /**
     * True while the workspace reports a non-null selection rectangle to anchor the board status
     * popup.
     */
    private boolean                       hasPopupAnchor;
    /**
     * Set when the sharing popup could not be repositioned because it was in the middle of a
     * layout pass.
     */
    private boolean                       sharingPopupLayoutPending;
    /**
     * When true, the empty-state layout stays hidden whatever the content and sync flags say.
     */
    private boolean                       noContentSuppressed;
    /**
     * The third component selects the board message and help link in refreshStatus; bits 14 and 15
     * of the second component select the LED colour.
     */
    StatusText.Triple                    boardStatus;
    /**
     * 0 means no LED colour; a change to a non-zero value makes refreshStatus show the board
     * status popup.
     */
    private int                           ledColor;                    // led color
    /**
     * Last anchor rectangle for the board status popup, copied in positionBoardPopup and replaced
     * on each selection change.
     */
    private RectF                         popupAnchorRect;
    /**
     * Read and written through isBoardSyncPending and setBoardSyncPending; onTetherAvailable
     * clears it.
     */
    private boolean                       viewportTethered;
    /**
     * Passed with hasSynced to the bottom bar's setControlsEnabled.
     */
    private boolean                       viewportLocked;
    /**
     * Gate for showing the tether button when the workspace reports that tethering is available.
     */
    private boolean                       tetherAllowed;

    /** Creates the live board layout. */
    private LiveBoardLayout(Activity activity, LiveBoardActivity activity2, SessionPresenter controller)
    {
        // Everything after this depends on the inflate at 175, and the final theme and status
        // calls read state, so that block must stay at the end of the constructor.
        super(activity, activity2, controller);
        this.activity2 = activity2;
        this.sessionController = controller;

        // Inflates live_board into this layout; every findViewById below fails to find its view
        // without it.
        inflate(activity, R.layout.live_board, this);

        // touch interceptor to disable mirroring
        touchInterceptor = findViewById(R.id.touchIntercept);
        // The interceptor consumes touches and is visible only while hasSynced is false, which
        // keeps input away from the mirror while it loads.
        touchInterceptor.setOnTouchListener(new TouchConsumerListener(this));

        // WhiteboardLite mirroring view
        workspaceView = (SimpleWorkspaceView) findViewById(R.id.live_board_mirroring_view);
        // Fields of the mirror view are wired by hand in a fixed order: handlers first, then the
        // inner WorkspaceView, the frame sink from the factory, the input, renderer and settings
        // taken from the sink, and last the reader and queue threads that need them.
        SimpleWorkspaceView view1 = workspaceView;
        LiveBoardLayoutClosure2 closure = new LiveBoardLayoutClosure2(this, controller);
        // The curve-fitting flag comes from the shared session settings and is passed as 1 or 0
        // under ENABLE_STROKE_CURVE_FITTING at 208.
        boolean analog = SessionManager.SessionManagerHolder.getInstance().getSettings().curveFitting;
        WorkspaceEventsListener listener = new WorkspaceEventsListener();
        view1.listener = listener;
        view1.timestampProvider = closure;
        view1.mainHandler = new Handler(Looper.getMainLooper());
        // A dedicated HandlerThread backs the view's postHandler, so work posted there runs off
        // the main thread.
        HandlerThread thread = new HandlerThread("WaitForRenderFuture");
        thread.start();
        view1.postHandler = new Handler(thread.getLooper());
        view1.density = view1.getContext().getResources().getDisplayMetrics().density;
        Context context = view1.getContext();
        view1.workspaceView = new WorkspaceView(context, null);
        // Background colour 0 makes the inner canvas view fully transparent.
        view1.workspaceView.setBackgroundColor(0);
        view1.addView(view1.workspaceView);
        view1.frameSink = WhiteboardLiteFactory.create();
        // initialize must run before setListener and before getInput or getRenderer are read from
        // the sink.
        view1.workspaceView.initialize(view1.frameSink);
        view1.workspaceView.setListener(view1.new WorkspaceListener());
        view1.orientation = view1.getContext().getResources().getConfiguration().orientation;
        view1.sessionHost = view1.frameSink.getInput();
        view1.sessionTools = view1.frameSink.getRenderer();
        view1.settings = view1.frameSink.getRenderer().reader();
        // The same closure serves as the view's timestamp provider and the input host's timestamp
        // provider.
        view1.sessionHost.setTimestampProvider2(closure);
        InputHost document = view1.sessionHost;
        // A single bridge around the input host is shared by the InkInputReader and the
        // InkMessageQueue.
        KappProtocolIntegratorBridge bridge = new KappProtocolIntegratorBridge(document);
        view1.settings.readInt("ENABLE_STROKE_CURVE_FITTING", analog ? 1 : 0);
        view1.viewportTether = new ViewportTether(listener, view1.workspaceView);
        Backend whiteboard = view1.frameSink;
        view1.eventSink = new InkInputReader(bridge, whiteboard, listener);
        view1.resizeNotifier = new InkMessageQueue(bridge, listener);
        InkInputReader worker = view1.eventSink;
        // start the sync worker thread only once
        if (worker.reader == null)
        {
            // ReaderThread is an inner class of the reader, so it is created through the worker
            // instance and started right away.
            worker.reader = worker.new ReaderThread();
            worker.reader.start();
        }
        // The message queue thread is started after the reader thread.
        view1.resizeNotifier.start();

        // Renderer
        mainHandler = new Handler(Looper.getMainLooper());
        // Each call to dismissDialog returns a new HandlerProvider named after logTag, so this
        // handler is separate from the one created at 190.
        renderHandler = dismissDialog();
        // The waiter is posted and also kept in renderWaiter, which resetRender needs in order to
        // remove it from this handler before quitting it.
        renderHandler.post(renderWaiter = new MessageQueueRunnable(this));

        // No Content Layout
        noContentLayout = findViewById(R.id.live_board_no_content_layout);
        // Hidden until updateContentVisibility finds the layout synced with no content.
        noContentLayout.setVisibility(View.GONE);

        // Blink Animator for Snapshot
        blinkView = findViewById(R.id.live_board_blink_view);
        View blink = blinkView;
        // A one-step sequence: the blink view fades from alpha 1 to 0 after a 40 ms delay over
        // 1500 ms; the set gets ViewFadeOutListener and the fade itself gets
        // BackgroundResetListener.
        AnimatorSet anim = new AnimatorSet();
        anim.addListener(new ViewFadeOutListener(this, blink));
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(blink, "alpha", new float[] {
                1.0F, 0.0F
        });
        anim1.setStartDelay(40L);
        anim1.setDuration(1500L);
        anim1.addListener(new BackgroundResetListener(this, blink));
        anim.playSequentially(new Animator[] {
            anim1
        });
        blinkAnimator = anim;
        // Listeners reach this animator through getBlinkAnimator.
        blinkAnimator.addListener(new SnapshotEnableAnimListener(this));

        // Progress Spinner
        spinner = (ProgressBar) findViewById(R.id.progress_spinner);
        // Hidden here only until setRenderingSynced(true) at 388 shows it again for the loading
        // state.
        spinner.setVisibility(View.GONE);

        // Top Bar
        topBar = findViewById(R.id.live_board_top_bar);
        // Clicks on the top bar go to ConcealClickListener.
        topBar.setOnClickListener(new ConcealClickListener(this));

        // Disconnect button
        disconnectButton = (Button) findViewById(R.id.disconnect_button);
        // One listener instance serves both the button and its surrounding layout, so both areas
        // do the same thing.
        ToggleClickListener onClickListener = new ToggleClickListener(this);
        disconnectButton.setOnClickListener(onClickListener);
        View buttonLayout = findViewById(R.id.disconnect_button_layout);
        buttonLayout.setOnClickListener(onClickListener);

        // Status message
        statusMessage = (TextView) findViewById(R.id.live_board_status_message);

        // Session Name field
        sessionNameEdit = (LiveBoardNameEditText) findViewById(R.id.live_board_session_name);
        LiveBoardNameEditText editText = sessionNameEdit;
        // The edit text gets its activity and presenter by direct field assignment instead of
        // through a constructor.
        editText.activity = activity2;
        editText.sessionPresenter = controller;

        // Export popup
        exportButton = (ImageButton) findViewById(R.id.live_board_export_button);
        // The overflow button opens the overflow popup through ViewingActivityClickListener.
        exportButton.setOnClickListener(new ViewingActivityClickListener(this));

        overflowPopup = findViewById(R.id.overflow_popup);
        // Hidden until showOverflowPopup; hideAllPopups hides it again.
        overflowPopup.setVisibility(View.GONE);
        overflowSessionName = (TextView) findViewById(R.id.live_board_overflow_session_name);
        overflowSessionNameSeparator = findViewById(R.id.live_board_overflow_session_name_separator);

        // These four popup buttons are enabled and disabled together by setExportButtonsEnabled
        // according to hasSynced.
        exportImageButton = (Button) findViewById(R.id.popup_export_image_button);
        exportImageButton.setOnClickListener(new LiveBoardUndoClickListener(this, activity2));

        exportPdfButton = (Button) findViewById(R.id.popup_export_pdf_button);
        exportPdfButton.setOnClickListener(new LiveBoardRedoClickListener(this, activity2));

        exportEvernoteButton = (Button) findViewById(R.id.popup_export_evernote_button);
        exportEvernoteButton.setOnClickListener(new ShowLayoutClickListener(this, activity2));

        exportGoogleDriveButton = (Button) findViewById(R.id.popup_export_google_drive_button);
        exportGoogleDriveButton.setOnClickListener(new HideLayoutClickListener(this, activity2));

        // Visibility is set in onPresentationInfo and enabled state in setExportButtonsEnabled,
        // which changes it only for guests.
        connectBoardButton = (Button) findViewById(R.id.popup_connect_board_button);
        connectBoardButton.setOnClickListener(new ScanGuestClickListener(this, activity2));

        Button tetherButton = (Button) findViewById(R.id.tether_viewport_button);
        // Starts hidden; onTetherAvailable shows it when tetherAllowed is set.
        tetherButton.setVisibility(View.GONE);
        tetherButton.setOnClickListener(new FollowHostClickListener(this));
        tetherViewportButton = tetherButton;

        // Overflow help option
        helpButton = (Button) findViewById(R.id.popup_help_button);
        // The help entry opens through LiveBoardHelpClickListener with the activity.
        helpButton.setOnClickListener(new LiveBoardHelpClickListener(this, activity2));

        // Sharing Status popup
        sharingStatusPopup = findViewById(R.id.sharing_status_popup);
        // Filled in and shown by showSharingPopup, and horizontally positioned by
        // updateSharingPopupPosition.
        sharingStatusPopup.setVisibility(View.GONE);
        sharingStatusHeading = (TextView) findViewById(R.id.sharing_status_heading_label);
        sharingStatusLabel = (TextView) findViewById(R.id.sharing_status_label);
        sendLinkButton = (Button) findViewById(R.id.popup_send_link_button);
        // The send-link listener gets only the activity, not this layout.
        sendLinkButton.setOnClickListener(new SendLinkButtonListener(activity2));
        optionsLinkButton = (Button) findViewById(R.id.popup_options_link_button);
        optionsLinkButton.setOnClickListener(new SharingOptionsClickListener(this, activity2));

        // Board Status popup
        boardStatusPopup = findViewById(R.id.board_status_popup);
        // Shown by showBoardStatusPopup once an anchor exists, and positioned by
        // positionBoardPopup.
        boardStatusPopup.setVisibility(View.GONE);
        boardStatusText = (TextView) findViewById(R.id.board_status_text);
        // LinkMovementMethod makes the HTML help link that refreshStatus puts into this text
        // clickable.
        boardStatusText.setMovementMethod(LinkMovementMethod.getInstance());
        boardStatusText.setOnClickListener(new ForwardClickListener(this));
        popupBackground = findViewById(R.id.popup_background);
        // Taps on the dimmed background behind the popups go to ControlsClickListener.
        popupBackground.setOnClickListener(new ControlsClickListener(this));

        // Remote Status popup
        remoteStatusPopup = findViewById(R.id.remote_status_popup);
        // Shown and hidden only by updateRemoteStatusPopup for guests, and hidden by
        // hideAllPopups.
        remoteStatusPopup.setVisibility(View.GONE);
        remoteStatusHeading = (TextView) findViewById(R.id.remote_status_heading_label);
        remoteStatusLabel = (TextView) findViewById(R.id.remote_status_label);

        // Bottom bar
        bottomBar = (BottomBarLayout) findViewById(R.id.live_board_bottom_bar);
        // The bottom bar is configured from here: it is given the workspace, its own layout is
        // inflated into it, its child views are bound, and its initial state is set.
        BottomBarLayout bar = bottomBar;
        bar.workspace = workspaceView;
        ((LayoutInflater) bar.getContext().getSystemService("layout_inflater"))
                .inflate(R.layout.live_board_bottom_bar, bar);
        // The listener stays null through the initial state calls below; BottomBarCallbacks is
        // attached only at 366.
        bar.setListener(null);
        bar.contentBar = (LinearLayout) bar.findViewById(R.id.live_board_bottom_bar_pan_mode);
        bar.radioGroup = (RadioGroup) bar.findViewById(R.id.live_board_bottom_bar_draw_mode);
        bar.radioGroup.setOnCheckedChangeListener(new ToolSelectionListener(bar));
        bar.switchModeButton = (BadgedImageButton) bar.findViewById(R.id.live_board_draw_mode_button);
        bar.switchModeButton.setOnClickListener(new LiveModeClickListener(bar));
        bar.shareButton = (BadgedImageButton) bar.findViewById(R.id.live_board_share_session_button);
        bar.shareButton.setOnClickListener(new EnabledAwareClickListener(bar));
        // The share badge counter is capped at 999.
        bar.shareButton.setMaxBadgeCount(999);
        bar.snapshotButton = (BadgedImageButton) bar.findViewById(R.id.live_board_take_snapshot_button);
        bar.snapshotButton.setOnClickListener(new DrawModeClickListener(bar));
        bar.snapshotGalleryButton = (BadgedImageButton) bar.findViewById(R.id.live_board_snapshot_gallery_button);
        bar.snapshotGalleryButton.setOnClickListener(new ClearInkClickListener(bar));
        bar.liveModeButton = (Button) bar.findViewById(R.id.live_board_done_drawing_button);
        bar.liveModeButton.setOnClickListener(new DrawModeActiveClickListener(bar));
        bar.sharingRadio = (RadioButton) bar.findViewById(R.id.live_board_pan_zoom_button);
        bar.snapshotRadio = (RadioButton) bar.findViewById(R.id.live_board_black_pen_button);
        bar.snapshotGalleryRadio = (RadioButton) bar.findViewById(R.id.live_board_red_pen_button);
        bar.liveModeRadio = (RadioButton) bar.findViewById(R.id.live_board_eraser_button);
        bar.switchModeSpacer = (Space) bar.findViewById(R.id.live_board_draw_mode_spacer);
        bar.snapshotSpacer = (Space) bar.findViewById(R.id.live_board_take_snapshot_spacer);
        bar.snapshotGallerySpacer = (Space) bar.findViewById(R.id.live_board_pan_zoom_spacer);
        bar.statusText = (TextView) bar.findViewById(R.id.sharing_status_text_view);
        // LayoutReadyListener is attached to the bar's own view tree, separate from this layout's
        // ViewportLayoutListener.
        bar.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(bar));
        bar.setStatusText("");
        // The bar starts in live mode with mode switching enabled and the snapshot button,
        // pan-zoom spacer and pan-zoom radio visible.
        bar.showLiveMode();
        bar.setSwitchModeEnabled(true);
        bar.setSnapshotVisible(true);
        bar.snapshotGallerySpacer.setVisibility(View.VISIBLE);
        bar.sharingRadio.setVisibility(View.VISIBLE);
        bottomBar.setListener(new BottomBarCallbacks(this, controller, activity2));
        // Can Connect Board Popup
        canConnectPopup = (FadingLayout) findViewById(R.id.can_connect_board_popup);
        // With auto-dismiss off, the popup stays up after onPresentationInfo shows it until
        // something dismisses it.
        canConnectPopup.setAutoDismiss(false);
        canConnectPopup.setVisibility(View.GONE);

        // Global layout listener
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewportLayoutListener(this));

        // Default Executors
        if (workExecutor == null)
            workExecutor = new WorkExecutor();
        // Default executors are created only when nothing set them first.
        if (uiExecutor == null)
            uiExecutor = new UiExecutor(this);

        // Default Params
        boardStatus = defaultBoardStatus;

        // One toast instance is reused; onSharingRequested shows it while the board is not yet
        // synced.
        loadingToast = Toast.makeText(getContext(), R.string.loading, Toast.LENGTH_SHORT);

        // applyDarkTheme and refreshStatus read state and boardStatus, so they run after
        // boardStatus has its default value.
        applyDarkTheme();
        // force is true, so the board popup is requested whenever the starting LED colour is
        // non-zero.
        refreshStatus(true);
        // Passing true puts the screen in the loading state: spinner and touch interceptor
        // visible, bottom-bar controls and export buttons disabled.
        setRenderingSynced(true);
    }

    public LiveBoardLayout(LiveBoardActivity activity)
    {
        // The same activity serves as the plain Activity and the LiveBoardActivity, and the
        // presenter is the SessionPresenter singleton.
        this(activity, activity, SessionPresenter.getInstance());
    }

    // Accessors used by the listener classes

    public static int getGeneration(LiveBoardLayout layout)
    {
        return layout.generation;
    }

    /**
     * Replaces the render task and returns the task that was passed in.
     */
    public static RenderFuture setRenderTask(LiveBoardLayout layout, RenderFuture task)
    {
        layout.renderTask = task;
        return task;
    }

    public static boolean setWorkspaceReady(LiveBoardLayout layout, boolean ready)
    {
        layout.hasContent = true;
        return true;
    }

    public static MessageQueue getRenderSession(LiveBoardLayout layout)
    {
        return layout.renderSession;
    }

    public static void updateContentVisibilityStatic(LiveBoardLayout layout)
    {
        layout.updateContentVisibility();
    }

    /**
     * Writes viewportTethered and returns the value written.
     */
    public static boolean setBoardSyncPending(LiveBoardLayout layout, boolean tethered)
    {
        layout.viewportTethered = tethered;
        return tethered;
    }

    /**
     * Writes viewportLocked, which setControlsEnabled reads on the next sync change.
     */
    public static boolean setViewportLocked(LiveBoardLayout layout, boolean locked)
    {
        layout.viewportLocked = locked;
        return locked;
    }

    public static View getBoardStatusPopup(LiveBoardLayout layout)
    {
        return layout.boardStatusPopup;
    }

    public static String getLogTag()
    {
        return logTag;
    }

    /**
     * Writes tetherAllowed, which onTetherAvailable checks before showing the tether button.
     */
    public static boolean setTetherAllowed(LiveBoardLayout layout, boolean allowed)
    {
        layout.tetherAllowed = allowed;
        return allowed;
    }

    static void access$28900(LiveBoardLayout layout)
    {
        // Runs a board popup request that was deferred for lack of an anchor; the flag is cleared
        // first, and showBoardStatusPopup sets it again if there is still no anchor.
        if (layout.boardPopupPending)
        {
            layout.boardPopupPending = false;
            layout.showBoardStatusPopup();
        }
    }

    public static void updateRemoteStatusPopupStatic(LiveBoardLayout layout, boolean prevExpiring)
    {
        layout.updateRemoteStatusPopup(false);
    }

    public static void setExportEnabled(LiveBoardLayout layout, boolean enabled)
    {
        layout.setExportButtonsEnabled(enabled);
    }

    public static boolean isTetherShown(LiveBoardLayout layout)
    {
        return layout.tetherAllowed;
    }

    public static Button getTetherButton(LiveBoardLayout layout)
    {
        return layout.tetherViewportButton;
    }

    /**
     * Writes noContentSuppressed; the empty-state view picks it up only on the next
     * updateContentVisibility.
     */
    public static boolean setNoContentSuppressed(LiveBoardLayout layout, boolean suppressed)
    {
        layout.noContentSuppressed = suppressed;
        return suppressed;
    }

    public static RenderFuture getRenderTask(LiveBoardLayout layout)
    {
        return layout.renderTask;
    }

    public static boolean clearSharingPopupLayoutPending(LiveBoardLayout layout, boolean pending)
    {
        layout.sharingPopupLayoutPending = false;
        return false;
    }

    public static SimpleWorkspaceView getWorkspaceView(LiveBoardLayout layout)
    {
        return layout.workspaceView;
    }

    public static boolean hasContent(LiveBoardLayout layout)
    {
        return layout.hasContent;
    }

    public static boolean isSynced(LiveBoardLayout layout)
    {
        return layout.hasSynced;
    }

    public static Handler getMainHandler(LiveBoardLayout layout)
    {
        return layout.mainHandler;
    }

    public static BottomBarLayout getBottomBar(LiveBoardLayout layout)
    {
        return layout.bottomBar;
    }

    public static Handler getRenderHandler(LiveBoardLayout layout)
    {
        return layout.renderHandler;
    }

    public static void onSharingRequestedStatic(LiveBoardLayout layout)
    {
        layout.onSharingRequested();
    }

    /**
     * Shows the overflow popup over the dimmed background and also sends a click to the
     * can-connect popup.
     */
    public static void showOverflowPopup(LiveBoardLayout layout)
    {
        layout.overflowPopup.setVisibility(View.VISIBLE);
        layout.popupBackground.setVisibility(View.VISIBLE);
        layout.canConnectPopup.performClick();
    }

    public static void hidePopups(LiveBoardLayout layout)
    {
        layout.hideAllPopups();
    }

    /**
     * Overlays on the activity are dismissed first, then requestDisconnect runs its popup,
     * bottom-bar or sharing step.
     */
    public static void dismissAndRequestDisconnect(LiveBoardLayout layout)
    {
        layout.activity2.dismissOverlays();
        layout.requestDisconnect();
    }

    public static void onShareButtonClicked(LiveBoardLayout layout)
    {
        // A host without a shared session logs a start-session event and a sharing-click event
        // with the board's model number, address, height and width, then asks the presenter to
        // share; every other case opens the sharing popup.
        if (layout.state.isHost && !layout.state.hasSharedSessionConnection)
        {
            AppContext hub = AppContext.Holder.getInstance();
            DeviceInformation info = layout.state.boardInfo;
            Analytics.sendEvent(hub.context, R.string.category_session,
                    R.string.action_start_session, R.string.label_start_session);
            AnalyticsEventLogger.logEvent(hub.context, R.string.action_sharing_button_clicked,
                    new Pair<Integer, Object>(Integer.valueOf(R.string.label_board_model),
                    Long.valueOf(info.getModelNumber())),
                    new Pair<Integer, Object>(Integer.valueOf(R.string.label_board_id), info.getAddressString()),
                    new Pair<Integer, Object>(Integer.valueOf(R.string.label_board_height),
                    Integer.valueOf(info.getPhysicalHeight())),
                    new Pair<Integer, Object>(Integer.valueOf(R.string.label_board_width),
                    Integer.valueOf(info.getPhysicalWidth())));
            layout.sessionController.shareSession2();
        }
        else
        {
            layout.showSharingPopup();
        }
    }

    public static Animator getBlinkAnimator(LiveBoardLayout layout)
    {
        return layout.blinkAnimator;
    }

    public static void applyLightGreyTheme(LiveBoardLayout layout)
    {
        // Only a host gets the light grey top bar and light text styling; the canvas bounds and
        // the bottom bar turn light grey in every case.
        if (layout.state.isHost)
        {
            layout.topBar.setBackgroundColor(layout.getLightGreyColor());
            layout.applyLightTheme();
        }
        layout.workspaceView.setCanvasBoundsColor(layout.getLightGreyColor());
        layout.bottomBar.setBackgroundColor(layout.getLightGreyColor());
    }

    public static boolean isBoardSyncPending(LiveBoardLayout layout)
    {
        return layout.viewportTethered;
    }

    public static void applyDarkThemeStatic(LiveBoardLayout layout)
    {
        layout.applyDarkTheme();
    }

    public static boolean isSharingPopupLayoutPending(LiveBoardLayout layout)
    {
        return layout.sharingPopupLayoutPending;
    }

    private void applyDarkTheme()
    {
        // The top-bar styling applies to a host, or when there is no session yet; a guest with a
        // session keeps the status colour set by refreshStatus.
        if (state.isHost || state.session == null)
        {
            topBar.setBackgroundColor(getGreyBackgroundColor());
            disconnectButton.setTextColor(getDarkTextColor());
            disconnectButton.setBackgroundResource(R.drawable.btn_rounded_dark);
            sessionNameEdit.setTextColor(getDarkTextColor());
            exportButton.setImageResource(R.drawable.ic_action_overflow_light);
        }
        workspaceView.setCanvasBoundsColor(getGreyBackgroundColor());
        bottomBar.setBackgroundColor(getGreyBackgroundColor());
    }

    /**
     * White text and the dark overflow icon, used by guests in refreshStatus and by a host in
     * applyLightGreyTheme.
     */
    private void applyLightTheme()
    {
        disconnectButton.setTextColor(getWhiteColor());
        disconnectButton.setBackgroundResource(R.drawable.btn_rounded);
        sessionNameEdit.setTextColor(getWhiteColor());
        exportButton.setImageResource(R.drawable.ic_action_overflow_dark);
    }

    private void positionBoardPopup(RectF rect)
    {
        // Skipped while the popup is in a layout pass or when there is no rectangle, so the stored
        // anchor is left unchanged.
        if (!boardStatusPopup.isInLayout() && rect != null)
        {
            // Copies the rectangle, then puts the popup's right edge 25 dp to the right of the
            // rectangle's centre and its bottom at the rectangle's top; for example width 1000,
            // centerX 600 and density 2 give a right margin of 1000-600-50=350 px, and height 800
            // with top 300 gives a bottom margin of 500 px.
            popupAnchorRect = new RectF(rect);
            ((android.widget.RelativeLayout.LayoutParams)boardStatusPopup.getLayoutParams()).rightMargin = (int)((float)workspaceView.getWidth() - rect.centerX() + -25F * getResources().getDisplayMetrics().density);
            ((android.widget.RelativeLayout.LayoutParams)boardStatusPopup.getLayoutParams()).bottomMargin = (int)((float)workspaceView.getHeight() - rect.top);
            boardStatusPopup.requestLayout();
        }
    }

    private int getRedColor()
    {
        // The colour helpers read resource colours on each call and hold no cached values.
        return getResources().getColor(R.color.kapp2_red);
    }

    private int getAmberColor()
    {
        return getResources().getColor(R.color.kapp2_amber);
    }

    private int getGreenColor()
    {
        return getResources().getColor(R.color.kapp2_green);
    }

    private int getGreyBackgroundColor()
    {
        return getResources().getColor(R.color.kapp2_grey_9);
    }

    private int getLightGreyColor()
    {
        return getResources().getColor(R.color.kapp2_grey_2);
    }

    private int getDarkTextColor()
    {
        return getResources().getColor(R.color.alt_dark_grey);
    }

    private int getWhiteColor()
    {
        return getResources().getColor(R.color.kapp2_white);
    }

    private void refreshStatus(boolean force)
    {
        // i stays 0, meaning no LED colour, unless the board is connected, not connecting and has
        // no connection problem.
        int i = 0;

        // Without a session nothing below runs, so the LED and board popup keep their old state;
        // with a session, the bottom bar's sharing background is first set amber for an expiring
        // host, red for an expiring guest, and 0 otherwise.
        if (state.session == null)
        {
            return;
        }

        // top bar and session info
        bottomBar.setSessionSharingBackgroundColor(state.expiringSoon ? state.isHost ? getAmberColor() : getRedColor() : 0);

        if (!state.isHost)
        {
            // Guest top-bar colour in order of precedence: expiring amber, then connection problem
            // red, connection issue amber, session ended red, otherwise green.
            topBar.setBackgroundColor(!state.isHost && state.expiringSoon ? getAmberColor()
                    : state.sharedSessionConnectionProblem != null ? getRedColor()
                            : state.sharedSessionConnectionIssue ? getAmberColor()
                                    : state.sharedSessionEnded ? getRedColor()
                                            : getGreenColor());
            applyLightTheme();
            int statusId;
            // Each matched case leaves the labelled block with its statusId; a plain break out of
            // the switch falls through to the general rule at 728, which is what happens to
            // SESSION_EXPIRED for a host and to any unlisted problem.
            statusLookup:
            {
                // An ended session overrides any connection problem; for example SESSION_NOT_FOUND
                // alone also maps to session_has_ended.
                if (state.sharedSessionEnded)
                {
                    statusId = R.string.session_has_ended;
                    break statusLookup;
                }
                if (state.sharedSessionConnectionProblem != null)
                {
                    switch (state.sharedSessionConnectionProblem)
                    {
                    case NETWORK_NOT_FOUND:
                    case SERVICE_NOT_FOUND:
                        statusId = R.string.internet_connection_required;
                        break statusLookup;
                    case SESSION_NOT_FOUND:
                        statusId = R.string.session_has_ended;
                        break statusLookup;
                    case SESSION_EXPIRED:
                        if (!state.isHost)
                        {
                            statusId = R.string.session_expired;
                            break statusLookup;
                        }
                        break;
                    case INTERNAL_ERROR:
                        statusId = R.string.internet_connection_required;
                        break statusLookup;
                    default:
                        break;
                    }
                }
                // General rule: a connection issue needs internet, an expiring guest sees the
                // expiring title, otherwise the owner or guest label applies.
                statusId = state.sharedSessionConnectionIssue ? R.string.internet_connection_required
                        : !state.isHost && state.expiringSoon ? R.string.session_expiring_title_case
                                : state.isHost ? R.string.session_owner : R.string.session_guest;
            }
            statusMessage.setText(statusId);
        }

        // board status popup
        TextView textView = boardStatusText;
        Spanned spannable;
        int strId;

        // Codes -1 and 1 to 6 each have their own message; any other value shows the connection
        // text: connected or connected_kapp_iq depending on isAnalog when a board is connected,
        // and disconnected when none is.
        switch (boardStatus.third)
        {
        default:
            strId = state.hasBoardConnection ? state.isAnalog ? R.string.connected : R.string.connected_kapp_iq : R.string.disconnected;
            break;

        case -1:
            strId = R.string.contact_technical_support;
            break;

        case 5: // '\005'
            strId = R.string.camera_maintenance_required;
            break;

        case 4: // '\004'
            strId = R.string.retry_firmware_update;
            break;

        case 2: // '\002'
            strId = R.string.use_different_usb_drive;
            break;

        case 1: // '\001'
            strId = R.string.board_needs_cleaning;
            break;

        case 3: // '\003'
            strId = R.string.object_blocking_bezel;
            break;

        case 6: // '\006'
            strId = R.string.board_needs_restart;
            break;
        }

        Uri redirect;
        // Exactly the codes with their own message also get a help URI built from
        // StatusText.HelpMessages.helpText; any other code gets no link.
        switch (boardStatus.third)
        {
        default:
            redirect = null;
            break;

        case -1:
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            redirect = ViewerUrls.getHelpUri(StatusText.HelpMessages.helpText(boardStatus.third), null, null);
            break;
        }

        if (redirect != null)
        {
            // With a link, the message is followed by an HTML anchor around the help button label,
            // and Html.fromHtml turns the result into clickable spans.
            StringBuilder builder = new StringBuilder(getResources().getString(strId));
            builder.append(String.format(" <a href=\"%s\">%s</a> ", new Object[] {
                    redirect.toString(), getResources().getString(R.string.connecting_pane_help_button_text)
            }));
            Logger.d(logTag, "board popup text: %s", new Object[] {
                builder.toString()
            });
            spannable = Html.fromHtml( builder.toString() );
        } else
        {
            // Without a link, the plain message string is wrapped in a SpannableString.
            spannable = new SpannableString( getResources().getString( strId ) );
        }

        textView.setText( spannable );

        // led color
        int prevLed = ledColor;
        // The LED colour is recomputed on every call; any connection problem or connecting state
        // resets it to 0.
        if ( state.hasBoardConnection && !state.boardConnecting && state.boardConnectionProblem == null)
        {
            // Bits 14 and 15 of the second component pick the colour: 0 green, 3 red, 1 or 2
            // amber; for example 32768 >> 14 & 3 = 2, which gives amber.
            switch ( boardStatus.second >> 14 & 3 )
            {
            default:
                i = getAmberColor();
                break;
            case 0:
                i = getGreenColor();
                break;
            case 3:
                i = getRedColor();
                break;
            }
        }
        ledColor = i;
        // The workspace status colour is updated even when the value has not changed.
        workspaceView.setStatusColor(ledColor);
        // The popup is requested when forced or when the colour changed, and only for a non-zero
        // colour; a change to 0 does not hide an open popup.
        if (force || ledColor != prevLed)
        {
            if (ledColor != 0)
            {
                showBoardStatusPopup();
            }
        }
    }

    private void onSharingRequested()
    {
        // Before the board is synced, the loading toast replaces the action.
        if (!hasSynced)
        {
            loadingToast.show();
            return;
        }
        showFirmwareOrDisconnect();
    }

    /**
     * Guest-only; prevExpiring is the earlier expiring flag, so the popup changes only on a
     * transition: false to true fills in the host-lost texts and shows the popup and background,
     * true to false hides both, and no change leaves them as they are.
     */
    private void updateRemoteStatusPopup(boolean prevExpiring)
    {
        boolean flag = true;

        Logger.d(logTag, "setupRemoteStatusPopupVisibility");

        if (!state.isHost)
        {
            Boolean showPopup = null;

            if (state.expiringSoon != prevExpiring)
            {
                // Show/Hide status popup
                if (state.expiringSoon)
                {
                    remoteStatusHeading.setVisibility(View.VISIBLE);
                    remoteStatusHeading.setText(R.string.host_lost_connection_title_case);
                    remoteStatusLabel.setText(R.string.host_lost_session_expiring);
                    showPopup = flag;
                }
                else
                {
                    showPopup = false;
                }
            }
            // null means no transition happened, and visibility is left untouched.
            if ( showPopup != null)
            {
                remoteStatusPopup.setVisibility( ( ( boolean ) showPopup ) ? View.VISIBLE : View.GONE);
                popupBackground.setVisibility( ( ( boolean ) showPopup ) ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void setExportButtonsEnabled(boolean enabled)
    {
        exportImageButton.setEnabled(enabled);
        exportPdfButton.setEnabled(enabled);
        exportEvernoteButton.setEnabled(enabled);
        exportGoogleDriveButton.setEnabled(enabled);
        // The connect-board button follows the enabled state only for guests; a host's button is
        // left as it is.
        if (!state.isHost)
        {
            connectBoardButton.setEnabled(enabled);
        }
    }

    private void hideAllPopups()
    {
        // The board status popup and the can-connect popup are not affected.
        sharingStatusPopup.setVisibility(View.GONE);
        overflowPopup.setVisibility(View.GONE);
        remoteStatusPopup.setVisibility(View.GONE);
        popupBackground.setVisibility(View.GONE);
    }

    private static Handler dismissDialog()
    {
        // Each call creates a separate HandlerProvider; resetRender depends on this to get a fresh
        // looper after quitting the old one.
        return new HandlerProvider(logTag);
    }

    private void updateContentVisibility()
    {
        // The empty state shows only when the board is synced, nothing has been loaded and it is
        // not suppressed; before sync the spinner covers that case.
        noContentLayout.setVisibility(!noContentSuppressed && !hasContent && hasSynced ? VISIBLE : GONE);
    }

    private void showSharingPopup()
    {
        // Only a host gets the sharing options button.
        optionsLinkButton.setVisibility(state.isHost ? VISIBLE : GONE );

        // An expiring host sees the connection-lost texts with sending disabled, whatever the
        // sharing state.
        if (state.isHost && state.expiringSoon)
        {
            Logger.d(logTag, "ShowSharingPopup Error");
            sendLinkButton.setEnabled(false);
            sharingStatusHeading.setText(getContext().getString(R.string.internet_connection_lost));
            sharingStatusLabel.setText(getContext().getString(R.string.internet_lost_session_expiring_check_wifi));
        }
        else
        {
            Logger.d(logTag, "ShowSharingPopup Normal");
            // A link can be sent when a guest id exists, or when static settings carry a static
            // link.
            sendLinkButton.setEnabled(state.guestId != null || state.settings.isStatic && state.settings.staticLink != null);
            // Sharing counts as active only with a shared connection that has finished connecting
            // and reports no problem.
            boolean isSharing = state.hasSharedSessionConnection && !state.sharedSessionConnecting && state.sharedSessionConnectionProblem == null;
            if (isSharing)
            {
                sharingStatusHeading.setText(state.isHost ? R.string.you_are_sharing : R.string.share_with_others);
            }
            else
            {
                sharingStatusHeading.setText(R.string.you_are_not_sharing);
            }

            StringBuilder sbLabel;
            // The label shows the guest id, or a description when the id is null or empty; for a
            // host a second line adds the password, or a no-password note when it is empty.
            if (TextUtils.isEmpty(state.guestId))
            {
                sbLabel = new StringBuilder(getContext().getString(R.string.dynamic_link_description));
            }
            else
            {
                sbLabel = new StringBuilder(state.guestId);
            }

            if (state.isHost)
            {
                sbLabel.append('\n');
                if (TextUtils.isEmpty(state.settings.password))
                {
                    sbLabel.append(getContext().getString(R.string.no_password));
                }
                else
                {
                    sbLabel.append(getContext().getString(R.string.password));
                    sbLabel.append(":");
                    sbLabel.append(state.settings.password);
                }
            }

            // Update
            sharingStatusLabel.setText(sbLabel);
        }
        // The popup and background show in both branches; the bar status text is cleared and the
        // popup is aligned to the share button with toggle false, so this call never hides the
        // board popup.
        sharingStatusPopup.setVisibility(View.VISIBLE);
        popupBackground.setVisibility(View.VISIBLE);
        bottomBar.setStatusText("");
        updateSharingPopupPosition(false);
    }

    private void showBoardStatusPopup()
    {
        // Without an anchor the request is only recorded; the next selection change with the popup
        // hidden runs it through access$28900.
        if ( hasPopupAnchor )
        {
            boardStatusPopup.setVisibility( View.VISIBLE );
            positionBoardPopup( popupAnchorRect );
        }
        else
        {
            boardPopupPending = true;
        }
    }

    /** Updates the local board synced and rendered state. */
    public void setLocalBoardSyncedAndRendered()
    {
        // A local sync sets hasSynced directly, but the full sync step runs only when no remote
        // sync is awaited or the remote side is already synced.
        Logger.d(logTag, "setLocalBoardSyncedAndRendered()");
        hasSynced = true;
        if ( !awaitingRemoteSync || remoteSynced )
        {
            setCompletelySyncedAndRendered();
        }
    }

    /**
     * Updates the sync state; the board counts as synced unless {@code paused} is set.
     */
    public final void setRenderingSynced(boolean paused)
    {
        // true means loading: hasSynced false, spinner and touch interceptor visible, controls and
        // export disabled; false is the reverse, and both clear the remote sync flags.
        hasSynced = !paused;
        awaitingRemoteSync = false;
        remoteSynced = false;
        updateContentVisibility();
        // Bottom-bar controls depend on both hasSynced and viewportLocked.
        bottomBar.setControlsEnabled(hasSynced, viewportLocked);
        setExportButtonsEnabled(hasSynced);
        if ( !state.isHost && hasSynced)
        {
            // A guest's join count is refreshed only once synced.
            bottomBar.setSessionSharingCount(state.joinCount);
        }
        Logger.d(logTag, "syncRenderingChanged hasSynced=" + hasSynced);
        touchInterceptor.setVisibility(hasSynced ? GONE : VISIBLE);
        spinner.setVisibility(!hasSynced ? VISIBLE : GONE);
    }

    /**
     * Called when we are both completely synced from the board and have finished
     * rendering the canvas.
     */
    private void setCompletelySyncedAndRendered()
    {
        // Runs the same steps as setRenderingSynced(false), except that the touch interceptor's
        // visibility is left as it is.
        Logger.d(logTag, "setCompletelySyncedAndRendered( %s )", new Object[] {
            Boolean.valueOf(true)
        });
        hasSynced = true;
        awaitingRemoteSync = false;
        remoteSynced = false;
        updateContentVisibility();
        bottomBar.setControlsEnabled(hasSynced, viewportLocked);
        setExportButtonsEnabled(hasSynced);
        if ( !state.isHost && hasSynced)
        {
            bottomBar.setSessionSharingCount(state.joinCount);
        }
        spinner.setVisibility(hasSynced ? GONE : VISIBLE);
    }

    /** Sets the board status popup. */
    public void setBoardStatus(StatusText.Triple status)
    {
        // null falls back to the default; force is false, so the board popup appears only when the
        // LED colour changes to a non-zero value.
        boardStatus = status == null ? defaultBoardStatus : status;
        refreshStatus(false);
    }

    /** Sets the session name. */
    public void setSessionName(String name)
    {
        // The same name goes to the editable top-bar field and to the overflow popup label.
        sessionNameEdit.setText(name);
        overflowSessionName.setText(name);
    }

    /**
     * Updates the layout, adjusting visibility of various views in response to
     * the model change.
     */
    @Override
    public final void onPresentationInfo(SessionPresenter.PresentationInfo present)
    {
        // Keeps the reference that state held before the superclass call; the checks below compare
        // it with state after that call to detect transitions.
        SessionPresenter.PresentationInfo presentationInfo = state;

        // Updates without a session are ignored.
        if (present.session != null)
        {
            // The whole layout is hidden while a board is connecting, or while a guest's shared
            // session is still connecting.
            setVisibility(present.boardConnecting || !present.isHost && present.sharedSessionConnecting ? View.GONE : View.VISIBLE);
            super.onPresentationInfo(present);

            // The connect-board entry shows only for a guest using a non-analog board with no
            // board connection.
            connectBoardButton.setVisibility(present.isHost || present.isAnalog || present.hasBoardConnection ? View.GONE : View.VISIBLE);

            if (present.isHost)
            {
                if (present.sharedSessionConnecting)
                {
                    // A host sees a sharing-in-progress text in the bottom bar until connecting
                    // finishes.
                    bottomBar.setStatusText(getLocalizedString(R.string.sharing_ellipses));
                }
                else
                {
                    bottomBar.setStatusText("");
                }
                if (present.session != null)
                {
                    sessionNameEdit.setText(present.guestUrl);
                }
            }
            else
            {
                overflowSessionName.setText(present.guestUrl);
            }

            // Update Sharing Popup
            boolean flag = false;
            if (state.isHost)
            {
                // A host gets the sharing popup when sharing has just finished connecting, when
                // the session has just begun expiring, or when sharing has just stopped.
                if (state.hasSharedSessionConnection && presentationInfo.sharedSessionConnecting && !state.sharedSessionConnecting)
                {
                    Logger.d(logTag, "setupSharingPopupVisibility New Session");
                    flag = true;
                }
                else if (state.expiringSoon && !presentationInfo.expiringSoon)
                {
                    Logger.d(logTag, "setupSharingPopupVisibility Expiring");
                    flag = true;
                }
                else if (state.isHost && presentationInfo.hasSharedSessionConnection && !state.hasSharedSessionConnection)
                {
                    Logger.d(logTag, "setupSharingPopupVisibility Stopped");
                    flag = true;
                }
                // A host edits the name in the top bar; a guest sees the status message and the
                // name in the overflow popup instead.
                sessionNameEdit.setVisibility(View.VISIBLE);
                statusMessage.setVisibility(View.GONE);
                overflowSessionName.setVisibility(View.GONE);
                overflowSessionNameSeparator.setVisibility(View.GONE);
            }
            else
            {
                sessionNameEdit.setVisibility(View.GONE);
                statusMessage.setVisibility(View.VISIBLE);
                overflowSessionName.setVisibility(View.VISIBLE);
                overflowSessionNameSeparator.setVisibility(View.VISIBLE);
            }

            if (flag)
            {
                showSharingPopup();
            }
            else if (!state.expiringSoon && presentationInfo.expiringSoon && sharingStatusPopup.getVisibility() != View.GONE)
            {
                // When expiring ends while the sharing popup is still visible, the popup and
                // background are hidden.
                popupBackground.setVisibility(View.GONE);
                sharingStatusPopup.setVisibility(View.GONE);
            }

            // Update Remote Popup
            updateRemoteStatusPopup(presentationInfo.expiringSoon);

            // Update Can Connect Popup
            if (!present.isHost && presentationInfo.sharedSessionConnecting && present.hasSharedSessionConnection && !present.sharedSessionConnecting)
            {
                // Reached only for a guest whose shared session has just finished connecting; on a
                // non-analog board the can-connect popup shows once, and the preference is
                // committed at once so it does not show again.
                if (!present.isAnalog)
                {
                    EncryptedSharedPreferences sharedPreferences = EncryptedSharedPreferences.getInstance(getContext());
                    if (!sharedPreferences.getBoolean(getLocalizedString(R.string.pref_has_shown_can_connect_board_popup), false))
                    {
                        canConnectPopup.setVisibility(View.VISIBLE);
                        sharedPreferences.edit().putBoolean(getLocalizedString(R.string.pref_has_shown_can_connect_board_popup), true).commit();
                    }
                }
                // The joined toast is centred vertically, since gravity 16 is
                // Gravity.CENTER_VERTICAL, and shows the session name from the overflow label set
                // earlier in this update.
                Toast toast = Toast.makeText(getContext(), getLocalizedString(R.string.joined_session) + "\n" + overflowSessionName.getText().toString(), Toast.LENGTH_LONG);
                toast.setGravity(16, 0, 0);
                toast.show();
            }

            // Bottom-bar counters and snapshot visibility follow each update, and the board
            // problem goes through setBoardStatus, which substitutes the default for null.
            bottomBar.setSessionSharingCount(present.joinCount);
            bottomBar.setSnapshotVisible(present.isHost);
            bottomBar.setSnapshotGalleryCount(present.snapshotCount);
            setBoardStatus(present.boardProblem);
        }
    }

    @Override
    public final void onReset()
    {
        // Clears the activity's selection before the analytics step.
        activity2.setSelectedItems((List) null);

        if (bottomBar != null)
        {
            // Records the live-mode event only when the bar reports that it is not visible.
            if (!bottomBar.isBarVisible())
            {
                AnalyticsEventLogger.trackOrTimeEvent(getContext(), R.string.action_live_mode_active, false);
            }
        }
    }

    @Override
    public final void requestDisconnect()
    {

        // Runs only while this layout is visible, one step per call: any open sharing, overflow or
        // remote popup is hidden first; otherwise a visible bar returns to live mode; otherwise
        // the sharing request path runs.
        if (getVisibility() == View.VISIBLE)
            if (sharingStatusPopup.getVisibility() == View.VISIBLE || overflowPopup.getVisibility() == View.VISIBLE || overflowPopup.getVisibility() == View.VISIBLE
                    || remoteStatusPopup.getVisibility() == View.VISIBLE)
            {
                hideAllPopups();
            }
            else if (bottomBar.isBarVisible())
            {
                // Records the draw-mode event before switching the bar back to live mode.
                AnalyticsEventLogger.trackOrTimeEvent(getContext(), R.string.action_draw_mode_active, false);
                bottomBar.showLiveMode();
            }
            else
            {
                onSharingRequested();
            }
    }

    public final void updateSharingPopupPosition(boolean toggle)
    {
        // Horizontal alignment of the sharing popup with the share button, done only while the
        // popup is visible.
        if (sharingStatusPopup.getVisibility() == View.VISIBLE)
        {
            View parent = sharingStatusPopup;
            View anchor = findViewById(R.id.live_board_share_session_button);
            if (parent.isInLayout())
            {
                // The change is deferred during a layout pass and recorded so a later pass can
                // retry.
                sharingPopupLayoutPending = true;
            }
            else
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.getLayoutParams();
                int location[] = new int[2];
                int anchorLocation[] = new int[2];
                getLocationInWindow(location);
                anchor.getLocationInWindow(anchorLocation);
                // Margin = button x minus layout x in window coordinates; for example a layout at
                // 40 and a button at 300 give 260.
                int leftMargin = anchorLocation[0] - location[0];
                // Layout is requested only when the margin changes, so repeated onLayout calls do
                // not loop.
                if (params.leftMargin != leftMargin)
                {
                    params.leftMargin = leftMargin;
                    parent.requestLayout();
                }
            }
        }
        // When toggle is true, which onLayout passes as its changed flag, a visible board status
        // popup is hidden.
        if (boardStatusPopup.getVisibility() == View.VISIBLE && toggle)
        {
            boardStatusPopup.setVisibility(View.GONE);
        }
    }

    /** Resets the render session to selectedSession. */
    public final void resetRender(MessageQueue selectedSession)
    {
        // Order matters: bump the generation, cancel the old task, quit the old render looper,
        // create a new handler and task, repost the waiter, then seed the task.
        Logger.d(logTag, "reset");
        renderSession = selectedSession;
        // The new generation comes from the session's own counter and tags all content added
        // afterwards.
        generation = selectedSession.sequenceCounter.incrementAndGet();
        if (renderTask != null)
        {
            // cancel(true) may interrupt a thread that is running the old task.
            renderTask.cancel(true);
        }
        renderHandler.removeCallbacks(renderWaiter);
        // Quitting the looper ends the old render handler's thread; the new handler comes from
        // dismissDialog.
        renderHandler.getLooper().quit();
        renderHandler = dismissDialog();
        renderTask = new RenderFuture();
        renderHandler.post(renderWaiter);
        RenderFuture task = renderTask;
        // A cursor is taken at the new generation and stored in the fresh task's only slot, which
        // is still null, and the task is then run on this thread.
        MessageCursor queue = selectedSession.cursorAt(generation);
        if (task.results[0] == null)
        {
            task.results[0] = queue;
            task.run();
        }
    }

    /** Completes with the snapshot queue stored in the first slot of its results. */
    public static final class RenderFuture extends FutureTask<MessageCursor> {
        /**
         * A one-element array shared with the FirstElementCallable, so the value stored in
         * results[0] before run becomes the result.
         */
        MessageCursor[] results = null;

        public RenderFuture() {
            this(new MessageCursor[1]);
        }

        private RenderFuture(MessageCursor[] results) {
            // The same array is passed to the callable and kept in results, so writes through
            // either one are visible to both.
            super(new FirstElementCallable(results));
            this.results = results;
        }
    }

    @Override
    protected void onLayout(boolean paused, int x1, int y1, int x2, int y2)
    {
        // After the normal layout, the sharing popup is realigned, and the changed flag decides
        // whether a visible board popup is hidden.
        super.onLayout(paused, x1, y1, x2, y2);
        updateSharingPopupPosition(paused);
    }

    /**
     * Receives events from the mirror view and forwards them to this layout's popups, content
     * flags and sync state.
     */
    final class WorkspaceEventsListener implements SimpleWorkspaceView.WorkspaceEvents {
        private WorkspaceEventsListener() {
        }

        @Override
        public final void onCanvasResized() {
            // A canvas resize asks for the board popup again, which is deferred if no anchor
            // exists.
            showBoardStatusPopup();
        }

        @Override
        public final void onSelectionChanged(RectF rect) {
            // A null rectangle removes the anchor, so later popup requests are deferred.
            hasPopupAnchor = rect != null;
            popupAnchorRect = rect;
            View p = getBoardStatusPopup(LiveBoardLayout.this);
            // With the popup hidden, any deferred request now runs; with it shown, it follows the
            // new rectangle.
            if (p.getVisibility() == View.GONE) {
                access$28900(LiveBoardLayout.this);
            } else {
                positionBoardPopup(rect);
            }
        }

        @Override
        public final void onContentLoaded(Message2 m2) {
            MessageQueue session = getRenderSession(LiveBoardLayout.this);
            // The message joins the current render session under the current generation before the
            // content flag and empty state are updated.
            session.addMessage(m2, getGeneration(LiveBoardLayout.this));
            setWorkspaceReady(LiveBoardLayout.this, true);
            updateContentVisibilityStatic(LiveBoardLayout.this);
        }

        @Override
        public final void onSyncLost() {
            // Losing sync puts the screen back into the loading state.
            setRenderingSynced(true);
        }

        @Override
        public final void onTetherAvailable() {
            // Only when tethering is allowed does this clear viewportTethered and show the tether
            // button.
            if (isTetherShown(LiveBoardLayout.this)) {
                setBoardSyncPending(LiveBoardLayout.this, false);
                Button button = getTetherButton(LiveBoardLayout.this);
                button.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onSyncComplete() {
            // Sync completion leaves the loading state: controls and export enabled, spinner and
            // touch interceptor hidden.
            setRenderingSynced(false);
        }
    }
}
