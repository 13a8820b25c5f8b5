/*
 * Shows a full-screen accessibility overlay that either offers an extension or plays a video to
 * its end, reporting back through VideoCallback. The constructor measures the screen, builds the
 * views in initWindow and calls showView, which adds the window and picks the extend panel or the
 * video panel by comparing appGroup.extendCount with maxExtendCount. The video panel sets its
 * player up lazily: it tries the next configured video under a five-second timeout and falls back
 * to a bundled raw clip on timeout, error or empty config. hideView tears down listeners and
 * timers and resets the shared isShow and isVideoInitialized flags.
 */
package com.dorralor.monitorchild.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dorralor.monitorchild.R;
import com.dorralor.monitorchild.data.entity.AppGroupEntity;
import com.dorralor.monitorchild.model.ScreenProperty;
import com.dorralor.monitorchild.model.VideoItem;
import com.dorralor.monitorchild.tool.MyTool;

import java.util.List;

/**
 * 在无障碍 WindowManager 上显示的 悬浮窗 视图
 */
public class AccessbilityFloatView {
    private final String TAG = getClass().getSimpleName();

    /**
     * Set once showView has added the window; cleared by hideView and by video completion, and
     * checked before a prepared video is started.
     */
    public boolean isShow = false;

    private WindowManager mWindowManager;
    private LayoutInflater inflater;
    private WindowManager.LayoutParams wmParams;
    private View mFloatingLayout;
    private ConstraintLayout videoBox;
    private VideoView videoView;
    private TextView remainingTimeView;
    private ImageButton btnPlayPause;
    private TextView videoNameView;
    private TextView videoDescriptionView;
    /**
     * Main-thread handler and current ticker that refresh the remaining-time label once per
     * second; timeUpdateRunnable is null while no ticker is posted.
     */
    private Handler timeUpdateHandler;
    private Runnable timeUpdateRunnable;
    private final AccessibilityService mAccessibilityService;

    // 延时功能相关
    private LinearLayout layoutExtend;
    private TextView tvExtendInfo;
    private TextView btnExtend;
    private TextView btnWatchVideo;

    /**
     * Screen size in pixels, measured in the constructor before initWindow so that getParam can
     * size the window from them.
     */
    private int nolmalW = 0;
    private int nolmalH = 0;
    private VideoCallback videoCallback;
    private AppGroupEntity appGroup;
    /**
     * Cached from appGroup and passed back in every onFinish call.
     */
    private String groupId;
    /**
     * Read only when getParam builds the window flags.
     */
    private boolean user_can_touch;
    /**
     * Also set before the bundled clip is loaded, so the timeout and the error listener don't
     * start a second fallback.
     */
    private boolean isUsingLocalVideo = false; // 标记是否正在使用本地视频
    /**
     * Guards showVideoView so the player is built only once per shown period; hideView and a
     * failure of the bundled clip reset it.
     */
    private boolean isVideoInitialized = false; // 标记视频是否已初始化
    /**
     * Created only in setupVideoPlayer, so it stays null until the video panel is first shown;
     * hence the null checks in hideView.
     */
    private Handler timeoutHandler; // 超时处理
    private Runnable timeoutRunnable; // 超时任务

    // 点击防抖时间（毫秒）
    private static final long CLICK_DEBOUNCE_INTERVAL = 800;
    /**
     * Last accepted click time per button. A click within 800 ms of the previous accepted one is
     * ignored: clicks at 0 and 500 ms accept only the first, while a click at 900 ms is accepted.
     */
    private long lastExtendClickTime = 0;
    private long lastWatchClickTime = 0;

    /**
     * 悬浮窗视图 构造函数
     * @param accessibilityService 无障碍服务，用于加载视图
     * @param appGroup             屏幕阻止所需视频配置信息
     * @param can_touch            悬浮窗是否可以获取触摸事件
     * @param color_s              整体背景色 透明度+颜色
     */
    public AccessbilityFloatView(AccessibilityService accessibilityService, AppGroupEntity appGroup,
                                 boolean can_touch, String color_s, VideoCallback videoCallback) {
        // The screen size must be known before initWindow, because getParam reads nolmalW and
        // nolmalH.
        ScreenProperty androiodScreenProperty = MyTool.getAndroiodScreenProperty(accessibilityService);

        this.appGroup = appGroup;
        // appGroup must be non-null; groupId and the extension counters are read from it directly.
        groupId = appGroup.groupId;
        nolmalW = androiodScreenProperty.getScreenWidthPx();
        nolmalH = androiodScreenProperty.getScreenHeightPx();
        mAccessibilityService = accessibilityService;
        user_can_touch = can_touch;
        this.videoCallback = videoCallback;

        // Order matters: the window parameters and views must exist before showView adds them.
        initWindow(color_s);
        showView();
    }

    public void showView() {
        // If the permission check fails, nothing is added and no callback fires.
        if (!MyTool.checkFloatPermission(mAccessibilityService)) {
            return;
        }
        // Already visible: only re-notify the callback; the panel choice and the player are left
        // as they are.
        if (isShow) {
            videoCallback.onShow();
            return;
        }
        if (mWindowManager != null) {
            try {
                mWindowManager.addView(mFloatingLayout, wmParams);
                isShow = true;
            } catch (Exception e) {
                // 错误处理
                isShow = true;
            }

            // 根据延时次数决定显示哪个视图
            if (appGroup.extendCount >= appGroup.maxExtendCount) {
                // 已达最大延时次数，直接显示视频
                showVideoView();
            } else {
                // 还有剩余延时次数，显示延时界面
                showExtendView();
            }

            // Panel choice example: with extendCount 2 and maxExtendCount 2 the video shows at
            // once; with 1 of 2 the extend panel shows first.
            videoCallback.onShow();
        }
    }

    /**
     * 隐藏悬浮窗
     */
    public void hideView() {
        // A call while not shown returns without touching the window or the player.
        if (!isShow) {
            return;
        }

        // 清理视频播放器资源
        if (videoView != null) {
            // Stop, release and unhook the listeners so that a late prepared, completion or error
            // event can't act on a hidden overlay.
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            videoView.suspend();
            videoView.setOnCompletionListener(null);
            videoView.setOnPreparedListener(null);
            videoView.setOnErrorListener(null);
        }

        // 清理超时处理
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        // Clearing all messages also drops timeouts posted by earlier startVideoPlayback calls,
        // since timeoutRunnable refers only to the latest one.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        // 停止时间更新
        stopTimeUpdate();

        if (mWindowManager != null) {
            try {
                // removeView failures are swallowed, so the flags below are reset even when the
                // window was not attached.
                mWindowManager.removeView(mFloatingLayout);
            } catch (Exception e) {
            }
        }

        isShow = false;
        // Makes the next showVideoView build the player again, because suspend released it.
        isVideoInitialized = false;
    }



    //初始化WindowManager
    private void initWindow(String color_s) {
        // 获取windowManager
        mWindowManager = (WindowManager) mAccessibilityService.getSystemService(Context.WINDOW_SERVICE);
        // 设置LayoutParams(全局变量）相关参数
        wmParams = getParam();
        // 部局控件
        inflater = LayoutInflater.from(mAccessibilityService.getApplicationContext());
        // Inflated with a null parent, so the root's own layout parameters are ignored and
        // wmParams sizes the window instead.
        mFloatingLayout = inflater.inflate(R.layout.float_view_window, null);
        // color_s must be a string Color.parseColor accepts, such as #AARRGGBB; otherwise it
        // throws and construction fails.
        mFloatingLayout.setBackgroundColor(Color.parseColor(color_s));

        // 初始化视频播放器控件
        videoBox = mFloatingLayout.findViewById(R.id.videoBox);
        videoView = mFloatingLayout.findViewById(R.id.video_view);
        remainingTimeView = mFloatingLayout.findViewById(R.id.remaining_time);
        videoNameView = mFloatingLayout.findViewById(R.id.video_name);
        videoDescriptionView = mFloatingLayout.findViewById(R.id.video_description);

        // 设置视频点击事件
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video only shows or hides the play/pause button; playback itself is
                // unchanged.
                togglePlayPauseButtonVisibility();
            }
        });

        // 初始化时间更新Handler
        timeUpdateHandler = new Handler(Looper.getMainLooper());

        // 初始化播放/暂停按钮
        btnPlayPause = mFloatingLayout.findViewById(R.id.btn_play_pause);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        // 初始化延时功能控件
        layoutExtend = mFloatingLayout.findViewById(R.id.layout_extend);
        tvExtendInfo = mFloatingLayout.findViewById(R.id.tv_extend_info);
        btnExtend = mFloatingLayout.findViewById(R.id.btn_extend);
        btnWatchVideo = mFloatingLayout.findViewById(R.id.btn_watch_video);

        // 延时按钮点击事件
        btnExtend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExtendClick();
            }
        });

        // 观看视频按钮点击事件
        btnWatchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchVideoClick();
            }
        });
    }

    // 设置LayoutParams(全局变量）相关参数
    private WindowManager.LayoutParams getParam() {
        // Assigns the field as well as returning it; initWindow then stores the same object again.
        wmParams = new WindowManager.LayoutParams();
        // 设置window type
        wmParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        // 设置悬浮窗口长宽数据
        wmParams.width = nolmalW;
        // Width and height come from the measured screen, so the overlay covers the whole display.
        wmParams.height = nolmalH;
        //设定悬浮窗口为半透明
        wmParams.format = PixelFormat.TRANSLUCENT;

        //设定浮动窗口焦点属性
        if (user_can_touch) {
            // 可获取触摸位置
            wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            // 不可获取触摸位置
            wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        // Anchors the window at the top; with full-screen width the horizontal position has no
        // effect.
        wmParams.gravity = Gravity.TOP;
        wmParams.x = 0;
        return wmParams;
    }


    /**
     * 设置视频播放器
     */
    private void setupVideoPlayer() {
        // The timeout handler exists only from this point, which is why the listeners check it for
        // null.
        timeoutHandler = new Handler(Looper.getMainLooper());

        // 首先尝试播放网络视频
        startVideoPlayback(true);
    }

    /**
     * 开始视频播放（支持网络和本地）
     * @param isNetwork 是否尝试网络视频
     */
    private void startVideoPlayback(boolean isNetwork) {
        // A null item or an empty path sends control to the bundled-clip branch instead.
        VideoItem nextVideo = getNextVideoItem();
        if (nextVideo != null && nextVideo.path != null && !nextVideo.path.isEmpty()) {
            isUsingLocalVideo = false;
            // The configured path is parsed as a URI and handed to VideoView as it is.
            Uri videoUri = Uri.parse(nextVideo.path);
            videoView.setVideoURI(videoUri);
            updateVideoInfo(nextVideo);

            // 如果是网络视频，设置超时处理
            if (isNetwork) {
                // Fires five seconds after the URI is set; if nothing is playing and no fallback
                // has started, it switches to the bundled clip. The prepared and error listeners
                // cancel it first.
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 超时后切换到本地视频
                        if (!isUsingLocalVideo && !videoView.isPlaying()) {
                            playFallbackVideo();
                        }
                    }
                };
                timeoutHandler.postDelayed(timeoutRunnable, 5000); // 5秒超时
            }
        } else {
            // 如果没有有效内容，立即切换到本地视频
            isUsingLocalVideo = true;

            // 先停止并清理当前视频
            if (videoView != null) {
                // The current playback is stopped and released before the URI is swapped.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                videoView.suspend(); // 完全释放视频资源
            }

            // The bundled clip is addressed by an android.resource URI built from this package
            // name and the raw resource id.
            Uri localUri = Uri.parse("android.resource://" + mAccessibilityService.getPackageName() + "/" + R.raw.yuantiao);
            videoView.setVideoURI(localUri);

            // Labels for the bundled clip, replacing whatever the previous video showed.
            VideoItem localItem = new VideoItem();
            localItem.name = "《远眺》";
            localItem.description = "保护眼睛的核心在于通过\n调整用眼焦点，放松睫状肌从而缓解视疲劳。\n每用眼20-30分钟、选择6米外的开阔视野\n结合自然光环境\n并配合闭目、眨眼等动作增强效果";
            updateVideoInfo(localItem);
        }

        // 设置视频播放完成监听器
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 视频播放完成后，移除超时处理
                if (timeoutRunnable != null && timeoutHandler != null) {
                    // Cancels the pending timeout, stops the ticker and reports completion; isShow
                    // is cleared but the window is not removed here.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                stopTimeUpdate();
                updatePlayPauseButton();
                videoCallback.onFinish(groupId);
                isShow = false;
            }
        });

        // 设置视频准备完成监听器
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 视频准备完成，移除超时处理
                if (timeoutRunnable != null && timeoutHandler != null) {
                    // Prepared in time, so the timeout must not fire and replace a working video.
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }

                // 如果悬浮窗显示时才播放视频
                if (isShow) {
                    // Playback starts only while the overlay counts as shown; a video prepared
                    // after hideView stays idle.
                    videoView.start();
                    updatePlayPauseButton();
                    startTimeUpdate();
                }
            }
        });

        // 设置错误监听器
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 移除超时处理
                if (timeoutRunnable != null && timeoutHandler != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }

                // 如果是网络视频出错，切换到本地视频
                if (!isUsingLocalVideo) {
                    // First failure on the configured video: switch to the bundled clip and return
                    // true so VideoView shows no error dialog of its own.
                    playFallbackVideo();
                    return true;
                } else {
                    // 本地视频出错，通知回调结束
                    videoCallback.onFinish(groupId);
                    // The bundled clip failed too: report the end and let the next showVideoView
                    // build the player again.
                    isVideoInitialized = false;
                    updatePlayPauseButton();
                    return true;
                }
            }
        });
    }

    /**
     * 播放本地保底视频
     */
    private void playLocalVideo() {
        // With a valid configured video this plays it without any timeout; only without one does
        // it load the bundled clip.
        startVideoPlayback(false);
    }

    /**
     * 播放保底视频
     */
    private void playFallbackVideo() {
        // Set first, so a pending timeout or a later error won't start another fallback.
        isUsingLocalVideo = true;

        // 先停止并清理当前视频
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            videoView.suspend(); // 完全释放视频资源
        }

        Uri localUri = Uri.parse("android.resource://" + mAccessibilityService.getPackageName() + "/" + R.raw.yuantiao);
        videoView.setVideoURI(localUri);

        VideoItem localItem = new VideoItem();
        localItem.name = "《远眺》";
        localItem.description = "保护眼睛的核心在于通过\n调整用眼焦点，放松睫状肌从而缓解视疲劳。\n每用眼20-30分钟、选择6米外的开阔视野\n结合自然光环境\n并配合闭目、眨眼等动作增强效果";
        updateVideoInfo(localItem);

        // 只在悬浮窗显示时才播放视频
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Replaces the prepared listener from startVideoPlayback, so the
                // timeout-cancelling version no longer runs; the error listener set there stays in
                // place.
                if (isShow) {
                    videoView.start();
                    updatePlayPauseButton();
                    startTimeUpdate();
                }
            }
        });

        // Completion works as in startVideoPlayback, without the timeout cleanup.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopTimeUpdate();
                updatePlayPauseButton();
                videoCallback.onFinish(groupId);
                isShow = false;
            }
        });
    }

    /**
     * 切换播放/暂停状态
     */
    private void togglePlayPause() {
        if (videoView != null) {
            // Pausing stops the remaining-time ticker and resuming restarts it, so the label
            // changes only while playing.
            if (videoView.isPlaying()) {
                videoView.pause();
                stopTimeUpdate();
                updatePlayPauseButton();
            } else {
                videoView.start();
                startTimeUpdate();
                updatePlayPauseButton();
            }
        }
    }

    /**
     * 更新播放/暂停按钮显示
     */
    private void updatePlayPauseButton() {
        if (videoView != null && btnPlayPause != null) {
            // The icon follows the actual player state, so it is refreshed after each start, pause
            // or completion.
            if (videoView.isPlaying()) {
                btnPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
            } else {
                btnPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
            }
        }
    }

    /**
     * 切换播放/暂停按钮的显示/隐藏
     */
    private void togglePlayPauseButtonVisibility() {
        if (btnPlayPause != null) {
            // Any state other than VISIBLE, GONE or INVISIBLE, becomes VISIBLE.
            if (btnPlayPause.getVisibility() == View.VISIBLE) {
                btnPlayPause.setVisibility(View.GONE);
            } else {
                btnPlayPause.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更新视频信息显示
     * @param videoItem 视频项信息
     */
    private void updateVideoInfo(VideoItem videoItem) {
        if (videoItem != null) {
            // 更新视频名称
            if (videoNameView != null && videoItem.name != null && !videoItem.name.isEmpty()) {
                videoNameView.setText(videoItem.name);
            }

            // 更新视频描述
            if (videoDescriptionView != null && videoItem.description != null && !videoItem.description.isEmpty()) {
                videoDescriptionView.setText(videoItem.description);
            }
        }
    }

    /**
     * 显示视频视图
     */
    private void showVideoView() {
        // Only videoView is null-checked, so videoBox is expected to exist whenever videoView
        // does.
        if (videoView != null) {
            videoBox.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
        }
        if (layoutExtend != null) {
            layoutExtend.setVisibility(View.GONE);
        }
        // 设置背景颜色
        if (mFloatingLayout != null) {
            // Replaces the color_s background from the constructor with a fixed color resource.
            mFloatingLayout.setBackgroundColor(ContextCompat.getColor(mAccessibilityService, R.color.zise));
        }

        // 如果视频未初始化，则初始化
        if (!isVideoInitialized) {
            setupVideoPlayer();
            isVideoInitialized = true;
        } else if (videoView != null) {
            // 如果已初始化，直接播放
            videoView.start();
            // Already built: resume the existing player instead of loading a new video.
            updatePlayPauseButton();
        }
    }

    /**
     * 显示延时视图
     */
    private void showExtendView() {
        if (videoView != null) {
            videoBox.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
        }
        if (btnPlayPause != null) {
            btnPlayPause.setVisibility(View.GONE);
        }
        if (layoutExtend != null) {
            layoutExtend.setVisibility(View.VISIBLE);
        }
        // The counter text is rebuilt each time the panel is shown.
        updateExtendInfo();
    }

    private void updateExtendInfo() {
        // Fills extend_info with used count, maximum and minutes per extension; singleExtendMillis
        // 600000 gives 10, and 90000 truncates to 1.
        if (tvExtendInfo != null) {
            // 已延时次数 / 最大延时次数，每次延时的分钟数
            tvExtendInfo.setText(mAccessibilityService.getString(R.string.extend_info,
                    appGroup.extendCount, appGroup.maxExtendCount, appGroup.singleExtendMillis / 60000));
        }
    }

    /**
     * 延时按钮点击处理
     */
    private void onExtendClick() {
        // 防抖检查
        long currentTime = System.currentTimeMillis();
        // Debounce against double taps that would request two extensions.
        if (currentTime - lastExtendClickTime < CLICK_DEBOUNCE_INTERVAL) {
            return;
        }
        lastExtendClickTime = currentTime;

        // 通知回调延时
        videoCallback.onFinishDelay(appGroup);
        // The callback runs before the overlay is removed and receives the same appGroup instance.
        hideView();
    }

    /**
     * 观看视频按钮点击处理
     */
    private void onWatchVideoClick() {
        // 防抖检查
        long currentTime = System.currentTimeMillis();
        // Debounce so a double tap doesn't rerun showVideoView.
        if (currentTime - lastWatchClickTime < CLICK_DEBOUNCE_INTERVAL) {
            return;
        }
        lastWatchClickTime = currentTime;

        // 切换到视频界面
        showVideoView();
    }

    /**
     * 获取下一个要播放的视频项
     * @return 下一个视频项，如果没有可用视频则返回null
     */
    private VideoItem getNextVideoItem() {
        // videos holds a JSON array string; null, empty or the literal [] means nothing
        // configured.
        if (appGroup != null && appGroup.videos != null &&
            !appGroup.videos.isEmpty() && !"[]".equals(appGroup.videos)) {
            try {
                // Parse failures are caught and yield null, which sends startVideoPlayback to the
                // bundled clip.
                List<VideoItem> videoList = JSON.parseObject(
                    appGroup.videos,
                    new TypeReference<List<VideoItem>>() {}
                );

                if (videoList != null && !videoList.isEmpty()) {
                    // 获取下一个视频索引（循环播放）
                    int nextIndex = (appGroup.lastVideoIndex + 1) % videoList.size();
                    // Index wraps around: with 3 videos and lastVideoIndex 2 it returns index 0,
                    // with lastVideoIndex 0 index 1, and with -1 index 0.
                    return videoList.get(nextIndex);
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * 开始时间更新
     */
    private void startTimeUpdate() {
        if (timeUpdateHandler != null && videoView != null) {
            // Clearing first keeps at most one ticker chain posted.
            stopTimeUpdate(); // 先停止之前的更新

            timeUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (videoView != null && remainingTimeView != null) {
                        try {
                            // While paused or not yet started the label is left alone, but the
                            // ticker keeps rescheduling.
                            if (videoView.isPlaying()) {
                                int currentPosition = videoView.getCurrentPosition();
                                int duration = videoView.getDuration();

                                if (duration > 0) {
                                    // Example: duration 95000 and position 30000 leave 65000 ms,
                                    // shown as 01:05.
                                    int remainingTime = duration - currentPosition;
                                    String timeText = formatTime(remainingTime);
                                    remainingTimeView.setText(timeText);
                                }
                            }

                            // 继续下一次更新（每秒更新一次）
                            if (timeUpdateHandler != null) {
                                // Rescheduling sits inside the try, so an exception from the
                                // player ends the chain until startTimeUpdate is called again.
                                timeUpdateHandler.postDelayed(this, 1000);
                            }
                        } catch (Exception e) {
                            // 忽略更新时的异常，避免影响其他功能
                        }
                    }
                }
            };

            // 开始更新
            timeUpdateHandler.post(timeUpdateRunnable);
        }
    }

    /**
     * 停止时间更新
     */
    private void stopTimeUpdate() {
        if (timeUpdateHandler != null && timeUpdateRunnable != null) {
            // A null runnable tells later calls that no ticker is active.
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
            timeUpdateRunnable = null;
        }
    }

    /**
     * 格式化时间显示
     * @param milliseconds 毫秒数
     * @return 格式化后的时间字符串 (mm:ss)
     */
    private String formatTime(int milliseconds) {
        // Integer division truncates: 65999 ms gives 65 s, shown as 01:05. Minutes are not capped,
        // so 3600000 ms prints 60:00.
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;

        return String.format("%02d:%02d", minutes, seconds);
    }
}
