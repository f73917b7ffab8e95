/*
 * Keeps the player's options and progress in memory and persists them as a single record in the
 * record store named by recordName. save serialises the fields in a fixed order with
 * DataOutputStream and then adds or replaces record 1. load reads them back in the same order.
 * reset restores defaults. Both persistence calls report any failure by returning false rather
 * than throwing, and both close the store on every path.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData implements Screen {
    /**
     * Name of the record store; save and load only ever use its record 1.
     */
    public String recordName;
    public boolean orderUpTutorialPending;
    public int highestStoryGame;
    public boolean splashDropTutorialPending;
    public boolean[] storyCleared;

    public boolean storyStarted;
    public boolean languageChosen;
    public int currentLanguage;
    /**
     * bestScores holds one row of two ints per storyCleared entry, written and read together with
     * that entry.
     */
    public int[][] bestScores;
    public int[] medalLevels;
    public boolean[] soundVibrationOn;

    /**
     * soundVibrationOn[0] starts false here but reset(false) sets it true; neither save nor load
     * touches soundVibrationOn[0].
     */
    public SaveData() {
        this.soundVibrationOn = new boolean[2];
        this.storyCleared = new boolean[3];
        this.recordName = "prefs";
        this.bestScores = new int[3][2];
        this.medalLevels = new int[2];
        this.soundVibrationOn[0] = false;
        this.soundVibrationOn[1] = true;
        this.orderUpTutorialPending = true;
        this.splashDropTutorialPending = true;
        this.storyStarted = false;
        this.currentLanguage = 0;
        this.highestStoryGame = 0;
        this.languageChosen = false;
        for (int i = 0; i < this.storyCleared.length; ++i) {
            this.storyCleared[i] = false;
            this.bestScores[i][0] = 0;
            this.bestScores[i][1] = 0;
        }
        this.medalLevels[0] = 0;
        this.medalLevels[1] = 0;
    }

    /**
     * The tutorial flags, story progress, best scores and medals are always reset; the sound and
     * vibration options and the language are reset only when keepPreferences is false.
     */
    public final void reset(final boolean keepPreferences) {
        this.orderUpTutorialPending = true;
        this.splashDropTutorialPending = true;
        this.storyStarted = false;
        if (!keepPreferences) {
            this.soundVibrationOn[0] = true;
            this.soundVibrationOn[1] = true;
            this.currentLanguage = 0;
            this.languageChosen = false;
        }
        this.highestStoryGame = 0;
        // storyCleared.length drives the loop, so bestScores must have as many rows or more.
        for (int i = 0; i < this.storyCleared.length; ++i) {
            this.storyCleared[i] = false;
            this.bestScores[i][0] = 0;
            this.bestScores[i][1] = 0;
        }
        this.medalLevels[0] = 0;
        this.medalLevels[1] = 0;
    }

    /**
     * Field order here is the record layout and must match load exactly. With three games
     * the record is 4 + 8 + 3*9 + 8 + 1 = 48 bytes.
     */
    public final boolean save() {
        // store stays null if opening fails, and close handles that case.
        RecordStore store = null;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // DataOutputStream writes a boolean as 1 byte and an int as 4, which the record size
            // depends on.
            out.writeBoolean(this.soundVibrationOn[1]);
            out.writeBoolean(this.orderUpTutorialPending);
            out.writeBoolean(this.splashDropTutorialPending);
            out.writeBoolean(this.storyStarted);
            out.writeInt(this.highestStoryGame);
            out.writeInt(this.currentLanguage);
            for (int i = 0; i < this.storyCleared.length; ++i) {
                out.writeBoolean(this.storyCleared[i]);
                out.writeInt(this.bestScores[i][0]);
                out.writeInt(this.bestScores[i][1]);
            }
            out.writeInt(this.medalLevels[0]);
            out.writeInt(this.medalLevels[1]);
            out.writeBoolean(this.languageChosen);
            final byte[] record = bytes.toByteArray();
            // Opening with true creates the store if it does not exist yet.
            store = RecordStore.openRecordStore(this.recordName, true);
            // An empty store gets its first record, which RMS numbers 1. After that, record 1 is
            // overwritten, so the store keeps a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            return true;
        } catch (Exception ex) {
            // Any exception, from building the bytes through writing the record, ends here.
            return false;
        } finally {
            close(store);
        }
    }

    public final boolean load() {
        RecordStore store = null;
        try {
            // Opening with false throws when no save exists, so a first run returns false and
            // leaves the defaults in place.
            store = RecordStore.openRecordStore(this.recordName, false);
            if (store.getNumRecords() == 0) {
                return false;
            }
            final byte[] record = store.getRecord(1);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // Fields are assigned as they are read, so a record that ends early leaves the ones
            // already read updated and returns false.
            this.soundVibrationOn[1] = in.readBoolean();
            this.orderUpTutorialPending = in.readBoolean();
            this.splashDropTutorialPending = in.readBoolean();
            this.storyStarted = in.readBoolean();
            this.highestStoryGame = in.readInt();
            this.currentLanguage = in.readInt();
            for (int i = 0; i < this.storyCleared.length; ++i) {
                this.storyCleared[i] = in.readBoolean();
                this.bestScores[i][0] = in.readInt();
                this.bestScores[i][1] = in.readInt();
            }
            this.medalLevels[0] = in.readInt();
            this.medalLevels[1] = in.readInt();
            this.languageChosen = in.readBoolean();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Closing a null store throws, and every exception here is swallowed so that save and load
     * keep their own result.
     */
    private static void close(final RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
