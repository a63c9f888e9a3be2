/*
 * Builds a remote-control panel whose layout depends on the platform the remote control reports at
 * attach time. On Android it sends back, home and recent-apps key events. Otherwise it wires an
 * on-screen keyboard of IKey views, a keyboard toggle and a fullscreen button. Both variants share
 * a volume icon and slider. Key presses become messages passed to sendMsg, while keyboard and hide
 * requests go to sibling fragments implementing ControlPanelListener until one handles them.
 * onUpdateUI enables the keyboard button only in an idle online state.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rentevio.common.utils.Util;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.widget.IKey;

import java.util.List;

public class ControlPanelFragment extends BaseFragment implements View.OnClickListener {
    /** 控制面板监听器 */
    public interface ControlPanelListener {
        /** 显示键盘 */
        boolean onShowKeyboard();
        /** 隐藏控制面板 */
        boolean onHideControlPanel();
    }
    private SeekBar seekBar;
    private ImageView volume;
    /**
     * Assigned only for the non-Android layout, so it stays null on Android and onUpdateUI checks
     * for that before use.
     */
    private Button keyboard;
    private boolean androidPlatform;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IRemoteControl remoteControl = Config.getRemoteControl();
        // Computed here because onAttach runs before onCreateView, which picks the layout from
        // this flag; it is false when no remote control is configured.
        androidPlatform = remoteControl != null && remoteControl.isAndroidPlatform();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (androidPlatform) { // 安卓平台
            root = inflater.inflate(R.layout.rentevio__fragment_control_panel_android, container, false);
            root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKeyEvent(KeyEvent.KEYCODE_BACK);
                }
            });
            root.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKeyEvent(KeyEvent.KEYCODE_HOME);
                }
            });
            root.findViewById(R.id.recent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKeyEvent(KeyEvent.KEYCODE_APP_SWITCH);
                }
            });
        } else { // 其他平台
            root = inflater.inflate(R.layout.rentevio__fragment_control_panel, container, false);

            // 键盘按钮
            keyboard = root.findViewById(R.id.keyboard);
            keyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyShowKeyboard();
                }
            });
            Drawable keyboardIcon = Util.getTintDrawable(root.getContext(),
                    R.mipmap.rentevio__ic_keyboard, R.color.ikColorAccent);
            keyboard.setCompoundDrawablesWithIntrinsicBounds(keyboardIcon, null, null, null);

            // 收起按钮
            Button close = root.findViewById(R.id.close);
            Drawable closeIcon = Util.getTintDrawable(root.getContext(),
                    R.mipmap.rentevio__ic_close, R.color.ikColorAccent);
            close.setCompoundDrawablesWithIntrinsicBounds(closeIcon, null, null, null);

            // 全屏按钮
            root.findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyHideControlPanel();
                    // The panel is asked to hide first, and fullscreen is requested only if a
                    // remote control is configured at the time of the tap.
                    IRemoteControl remoteControl = Config.getRemoteControl();
                    if (remoteControl != null) {
                        remoteControl.showPPTFullscreen();
                    }
                }
            });

            // 初始化键盘按键点击事件
            initKeys((ViewGroup) root);
        }

        // 音量
        volume = root.findViewById(R.id.volume);
        volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon always sets the volume to 0 rather than toggling between muted
                // and the previous level.
                setVolume(0);
            }
        });

        // 音量进度条
        seekBar = root.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent only when the drag ends, so intermediate progress values during
                // the drag are not forwarded to the remote control.
                setVolume(seekBar.getProgress());
            }
        });
        // The slider starts from the remote control's volume, or 0 without one, and the icon shows
        // the muted image exactly when that progress is 0.
        seekBar.setProgress(getVolume());
        if (seekBar.getProgress() == 0) {
            volume.setImageResource(R.mipmap.rentevio__ic_volume_close);
        } else {
            volume.setImageResource(R.mipmap.rentevio__ic_volume_open);
        }

        return root;
    }

    @Override
    protected void onUpdateUI(IRemoteControl remoteControl) {
        super.onUpdateUI(remoteControl);
        if (keyboard != null) {
            // The keyboard is enabled only while online and none of brush, spot, glass, drawing
            // board or screen projection is active; any one of those disables it.
            if (remoteControl.isOnline() && !remoteControl.isBrushOpened() && !remoteControl.isSpotOpened() &&
                    !remoteControl.isGlassOpened() && !remoteControl.isDrawingBoardOpened() && !remoteControl.isScreenProjectionActive()) {
                keyboard.setEnabled(true);
            } else {
                keyboard.setEnabled(false);
            }
        }
    }

    /**
     * Walks the view tree depth-first, making this fragment the click handler for every IKey found
     * and giving each the ripple background; below Lollipop the resource id 0 clears the
     * background instead of setting one.
     */
    private void initKeys(ViewGroup vg) {
        int bg;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bg = 0;
        } else {
            bg = R.drawable.rentevio__ripple;
        }

        int count = vg.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                initKeys((ViewGroup) child);
            } else if (child instanceof IKey) {
                child.setOnClickListener(this);
                // 键码115的按键保留原有背景
                if(((IKey) child).getKeyCode() != 115){
                    child.setBackgroundResource(bg);
                }
            }
        }
    }

    /**
     * Returns 0 when no remote control is configured, which the slider then shows as muted.
     */
    private int getVolume() {
        int volume = 0;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            volume = remoteControl.getVolume();
        }
        return volume;
    }

    /**
     * Forwards the level only when a remote control exists, but updates the slider and icon
     * regardless. The icon is chosen from the progress read back after setProgress, so it follows
     * the value the SeekBar keeps; for example, a value above its max is shown at max.
     */
    private void setVolume(int volume) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setVolume(volume);
        }
        seekBar.setProgress(volume);
        if (seekBar.getProgress() == 0) {
            this.volume.setImageResource(R.mipmap.rentevio__ic_volume_close);
        } else {
            this.volume.setImageResource(R.mipmap.rentevio__ic_volume_open);
        }
    }

    /**
     * Plain key event used by the Android back, home and recent buttons; the IKey path uses
     * MsgKeyEventEx so it can carry modifier flags.
     */
    private void sendKeyEvent(int keyCode) {
        MsgKeyEvent msg = new MsgKeyEvent(keyCode);
        sendMsg(msg);
    }

    /**
     * Offers the request to each fragment in the manager in order, stopping at the first
     * ControlPanelListener that returns true; a null fragment list does nothing.
     */
    private void notifyShowKeyboard() {
        List<Fragment> fragments = getFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof ControlPanelListener) {
                    if (((ControlPanelListener) f).onShowKeyboard()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same dispatch as notifyShowKeyboard, for hiding; called by the fullscreen button and after
     * the key with code 115 is sent.
     */
    private void notifyHideControlPanel() {
        List<Fragment> fragments = getFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof ControlPanelListener) {
                    if (((ControlPanelListener) f).onHideControlPanel()) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only IKey views registered by initKeys reach this. Codes of 0 or below are ignored, and
        // the shift, ctrl and alt flags are copied from the key onto the message before it is
        // sent.
        if (v instanceof IKey) {
            IKey keyBtn = (IKey) v;
            int keyCode = keyBtn.getKeyCode();
            if (keyCode > 0) {
                MsgKeyEventEx msg = new MsgKeyEventEx(keyCode);
                if (keyBtn.hasShiftFlag()) {
                    msg.setShiftFlag();
                }
                if (keyBtn.hasCtrlFlag()) {
                    msg.setCtrlFlag();
                }
                if (keyBtn.hasAltFlag()) {
                    msg.setAltFlag();
                }
                sendMsg(msg);

                // 键码115发送后收起控制面板
                if (keyCode == 115) {
                    notifyHideControlPanel();
                }
            }
        }
    }
}
