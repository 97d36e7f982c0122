/*
 * Plays SoundClips through MMAPI Players and keeps one Player per clip, so a clip heard before is
 * restarted rather than rebuilt. clips, players and playerStates are parallel arrays sharing index
 * i, and playerCount marks the used prefix. play creates a Player for AMR or MIDI clips on first
 * use. stopAll stops the players, rewinds MIDI, closes every Player and clears the slots. vibrate
 * drives the Nokia DeviceControl vibrator. Each method returns early when its SubwayScramble
 * support flag is off; play and vibrate also check the gameData on/off settings.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {
    
    public SubwayScramble game;
    final static int SOUND_FORMAT_UNKNOWN = 0;
    /** RIFF */
    final static int SOUND_FORMAT_RIFF = 2;
    /** MIDI */
    final static int SOUND_FORMAT_MIDI = 1;
    /** AMR */
    final static int SOUND_FORMAT_AMR = 8;
    final static int SOUND_FORMAT_COMPRESSED_MIDI = 4;
    /** Размер буферов под плееры */
    final static int MAX_SOUND_PLAYERS = 32;
    public SoundClip[] clips;
    public Player[] players;
    /**
     * Holds the last state this class assigned. play decides using the Player's own getState(),
     * not this array.
     */
    public int[] playerStates;
    /** Число созданных плееров */
    public int playerCount;
    
    /**
     * Конструктор
     * @param g канва
     */
    public SoundManager(SubwayScramble g) {
        // When sound is unsupported the arrays stay null. play and stopAll return on the same flag
        // before touching them.
        if (!SubwayScramble.soundSupported) {
            return;
        }
        game = g;
        clips = new SoundClip[MAX_SOUND_PLAYERS];
        players = new Player[MAX_SOUND_PLAYERS];
        playerStates = new int[MAX_SOUND_PLAYERS];
        playerCount = 0;
    }
    
    /**
     * Проигрывает звук, повторно используя уже созданный для него плеер
     * @param sclip звук
     * @return true, если звук запущен или звук выключен в настройках
     */
    public final boolean play(SoundClip sclip) {
        if (!SubwayScramble.soundSupported) {
            return false;
        }
        if (sclip == null || sclip.data == null || sclip.length == 0) {
            return false;
        }
        if (SubwayScramble.gameData.soundOn != 0) {
            // Searches by identity. A clip that already owns a slot reuses its Player.
            for (int i = 0; i < playerCount; i++) {
                if (sclip == clips[i]) {
                    try {
                        switch (players[i].getState()) {
                            // A closed Player cannot be restarted, so the call fails. Its slot is
                            // not reused for another clip.
                            case Player.CLOSED:
                                return false;
                            case Player.UNREALIZED:
                            case Player.REALIZED:
                            case Player.PREFETCHED:
                            case Player.STARTED:
                                // Per MMAPI, stop followed by start resumes from the current media
                                // time rather than rewinding. stop returns without effect on a
                                // Player that is not started.
                                players[i].stop();
                                players[i].start();
                                playerStates[i] = Player.STARTED;
                                break;
                            default:
                                return false;
                        }
                        return true;
                    } catch (MediaException mex) {
                    } catch (Exception mex) {
                    }
                    // Any exception while restarting is reported as failure.
                    return false;
                }
            }
            // A new clip takes slot playerCount. The slot is committed only by the increment after
            // start succeeds, so after a failure the next new clip overwrites it.
            clips[playerCount] = sclip;
            playerStates[playerCount] = 0;
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(sclip.data, 0, sclip.length);
                // Only AMR and MIDI clips get a Player. RIFF, compressed MIDI and unknown formats
                // close the stream and return false without using a slot.
                switch (sclip.format) {
                    case SOUND_FORMAT_AMR:
                        players[playerCount] = Manager.createPlayer(is, "audio/amr");
                        break;
                    case SOUND_FORMAT_MIDI:
                        players[playerCount] = Manager.createPlayer(is, "audio/midi");
                        break;
                    case SOUND_FORMAT_COMPRESSED_MIDI:
                    default:
                        players[playerCount] = null;
                        break;
                }
                if (players[playerCount] != null) {
                    players[playerCount].start();
                    playerStates[playerCount] = Player.STARTED;
                } else {
                    is.close();
                    return false;
                }
                playerCount++;
            } catch (MediaException mex) {
                // Closes a Player that was created but failed to start. playerCount is not
                // advanced in this case.
                if (players[playerCount] != null) {
                    players[playerCount].close();
                }
                return false;
            } catch (Exception mex) {
                if (players[playerCount] != null) {
                    players[playerCount].close();
                }
                return false;
            }
        } else {
            return true;
        }
        return true;
    }
    
    /**
     * Останавливает и закрывает все играющие плееры
     */
    public final void stopAll() {
        if (!SubwayScramble.soundSupported) {
            return;
        }
        try {
            // Started players are stopped and rewound (MIDI only); every player is closed and its
            // slot cleared.
            for (int i = playerCount - 1; i >= 0; i--) {
                if (players[i] == null) {
                    continue;
                }
                if (players[i].getState() == Player.STARTED) {
                    playerStates[i] = Player.STARTED;
                    players[i].stop();
                    if (players[i].getState() != Player.UNREALIZED) {
                        switch (clips[i].format) {
                            case SOUND_FORMAT_MIDI:
                                players[i].setMediaTime(0);
                                break;
                            case SOUND_FORMAT_COMPRESSED_MIDI:
                            case SOUND_FORMAT_AMR:
                            default:
                                break;
                        }
                    }
                }
                players[i].close();
                players[i] = null;
                playerCount--;
            }
        } catch (MediaException mex) {
        } catch (Exception e) {
        }
        // Set to 0 even when an exception ends the loop early.
        playerCount = 0;
    }
    
    /**
     * Включает вибрацию; 0 выключает её
     * @param ms длительность вибрации
     */
    public static void vibrate(int ms) {
        if (!SubwayScramble.vibrateSupported) {
            return;
        }
        if (SubwayScramble.gameData.vibrateOn == 0) {
            return;
        }
        try {
            if (ms == 0) {
                // startVibra(0, 0) stops the vibrator. Any other ms vibrates at frequency 50 for
                // ms milliseconds.
                DeviceControl.startVibra(0, 0L);
            } else {
                DeviceControl.startVibra(50, ms);
            }
        } catch (java.lang.IllegalStateException ilt) {
            return;
        } catch (java.lang.IllegalArgumentException llg) {
            return;
        }
    }
}
