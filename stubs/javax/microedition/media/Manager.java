/*
 * Stand-in for the phone's sound device: javax.microedition.media.Manager (JSR-135), first on the
 * classpath ahead of MicroEmulator's own Manager. As there, "audio/midi" goes to MicroEmulator's
 * MIDI player, where this machine has a synthesizer to play it on. Every other type (the AMR voice
 * clips, which MicroEmulator cannot decode) and MIDI on a machine without a sound device get a
 * SilentPlayer. Only the member that the game calls is here.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;

import org.microemu.MIDletBridge;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/midi".equals(type) && hasSynthesizer()) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return new SilentPlayer(type);
    }

    private static boolean hasSynthesizer() {
        try {
            Synthesizer synthesizer = MidiSystem.getSynthesizer();
            synthesizer.open();
            synthesizer.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
