/*
 * Turns each incoming broadcast into at most one start command for PlayerService. Becoming-noisy
 * pauses, and media keys become pause, resume, next, previous or a play request; any other action
 * or key starts nothing.
 */
package com.melnetor.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.melnetor.music.singleton.PlayingData;
import com.melnetor.service.PlayerService;

/**
 * Media buttons and headphones being unplugged, turned into the player service's commands.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent command = new Intent(context, PlayerService.class);
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			command.putExtra("control", PlayingData.PAUSE);
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the key-down half of a press counts, so one press sends one command, not two.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// The hook and play/pause keys toggle: pause while PlayingData reports playing,
				// resume otherwise.
				command.putExtra("control", PlayingData.getInstance().getPlaying() ? PlayingData.PAUSE : PlayingData.RESUME);
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				// Play alone is sent under a different extra, external_control, rather than
				// control.
				command.putExtra("external_control", PlayerService.CONTROL_PLAYMODE_PLAY);
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
				command.putExtra("control", PlayingData.PAUSE);
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				command.putExtra("control", PlayingData.NEXT);
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				command.putExtra("control", PlayingData.PREVIOUS);
				break;
			default:
				return;
			}
		} else {
			return;
		}
		context.startService(command);
	}
}
