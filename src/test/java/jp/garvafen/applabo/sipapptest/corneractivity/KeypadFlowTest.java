/*
 * Walks the keypad=1 page of the ts corner under Robolectric. Keys 1, # and * must appear as "1#*"
 * and be sent as the tones "1", "s" and "k". The quick and call buttons each open a confirmation
 * dialog. The negative button there changes nothing, while the positive one sends tone "p" or ends
 * the call. The speaker button must flip the AudioManager speakerphone and flip it back. The
 * answer helper presses one button of the latest dialog after checking that it shows.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.garvafen.applabo.sipapptest.CornerWalk;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.StandIns;

/** keypad=1: keys send their tones, quick and call ask first, the speaker button switches. */
@RunWith(RobolectricTestRunner.class)
public class KeypadFlowTest {
    private CornerWalk walk;

    @After
    public void endCalls() {
        // walk stays null if the CornerWalk constructor throws, so no runner is passed then.
        StandIns.endCalls(walk == null ? null : walk.runner);
    }

    @Test
    public void keysSendTonesQuickAndCallAskFirstSpeakerSwitches() throws Exception {
        walk = new CornerWalk("5003", "&type=ts&keypad=1");
        walk.on(Keypad_01.class);
        walk.press(R.id.keypad1ImageButton).press(R.id.keypadsImageButton)
                .press(R.id.keypadxImageButton);
        assertEquals("1#*", ((TextView) walk.runner.front().findViewById(R.id.numberTextView))
                .getText().toString());
        walk.expectTones("1", "s", "k");

        walk.press(R.id.quickImageButton);
        // After the negative answer and 1 s of app time, the list of tones must still be
        // unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        walk.runner.run(1000);
        walk.expectTones("1", "s", "k");
        walk.press(R.id.quickImageButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        walk.expectTones("1", "s", "k", "p");

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // Compares with the starting state rather than a fixed value, since the speakerphone may
        // start either on or off.
        boolean speaker = audio.isSpeakerphoneOn();
        walk.press(R.id.speakerButton);
        assertEquals(!speaker, audio.isSpeakerphoneOn());
        walk.press(R.id.speakerButton);
        assertEquals(speaker, audio.isSpeakerphoneOn());

        walk.press(R.id.callImageButton);
        answer(DialogInterface.BUTTON_NEGATIVE);
        walk.runner.run(1000);
        // Refusing the call dialog leaves Keypad_01 in front.
        assertTrue(walk.runner.front() instanceof Keypad_01);
        walk.press(R.id.callImageButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        walk.expectEnd();
    }

    private void answer(int which) {
        // Cast to androidx's AlertDialog to reach getButton with the DialogInterface button
        // constants.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
    }
}
