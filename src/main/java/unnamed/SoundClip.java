/*
 * Loads a sound resource and classifies its format from its first bytes, which SoundManager uses
 * to choose a player content type.
 */
package unnamed;

public final class SoundClip {

    public byte[] data;
    public int length;
    /** Формат звука, определяется по первым байтам данных */
    public int format;

    /**
     * Конструктор загружает ресурс и определяет его формат
     */
    public SoundClip(SubwayScramble g, int n, int rsc) {
        // Without sound support, data stays null and length stays 0, and SoundManager.play returns
        // false for such a clip.
        if (!SubwayScramble.soundSupported) {
            return;
        }
        data = Resource.loadResource(rsc);
        length = data.length;
        // The RIFF and both MIDI checks test bytes 0 and 1. AMR is recognised by bytes 2 and 3, as
        // in an "#!AMR" header.
        if (data[0] == 'R' && data[1] == 'I') {
            format = SoundManager.SOUND_FORMAT_RIFF;
        } else if (data[0] == 'M' && data[1] == 'T') {
            format = SoundManager.SOUND_FORMAT_MIDI;
        } else if (data[0] == 'M' && data[1] == 'M') {
            format = SoundManager.SOUND_FORMAT_COMPRESSED_MIDI;
        } else if (data[2] == 'A' && data[3] == 'M') {
            format = SoundManager.SOUND_FORMAT_AMR;
        } else {
            format = SoundManager.SOUND_FORMAT_UNKNOWN;
        }
    }
}
