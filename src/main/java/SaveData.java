import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Holds the player preferences and progress, stored as one record in the record store named by
 * recordName.
 */
public final class SaveData implements Screen {
    public String recordName;
    public boolean musicOn;
    public int score;
    public boolean soundOn;
    public boolean[] achieved;

    public boolean vibrateOn;
    public boolean tutorialDone;
    public int coins;
    public int[][] stats;
    public int[] bestTimes;
    public boolean[] unlocked;

    /**
     * soundVibrationOn[0] starts false here but reset(false) sets it true; neither save nor load
     * touches soundVibrationOn[0].
     */
    public SaveData() {
        this.unlocked = new boolean[2];
        this.achieved = new boolean[3];
        this.recordName = "prefs";
        this.stats = new int[3][2];
        this.bestTimes = new int[2];
        this.unlocked[0] = false;
        this.unlocked[1] = true;
        this.musicOn = true;
        this.soundOn = true;
        this.vibrateOn = false;
        this.coins = 0;
        this.score = 0;
        this.tutorialDone = false;
        for (int i = 0; i < this.achieved.length; ++i) {
            this.achieved[i] = false;
            this.stats[i][0] = 0;
            this.stats[i][1] = 0;
        }
        this.bestTimes[0] = 0;
        this.bestTimes[1] = 0;
    }

    /**
     * The tutorial flags, story progress, best scores and medals are always reset; the sound and
     * vibration options and the language are reset only when keepPreferences is false.
     */
    public final void reset(final boolean keepPreferences) {
        this.musicOn = true;
        this.soundOn = true;
        this.vibrateOn = false;
        if (!keepPreferences) {
            this.unlocked[0] = true;
            this.unlocked[1] = true;
            this.coins = 0;
            this.tutorialDone = false;
        }
        this.score = 0;
        // storyCleared.length drives the loop, so bestScores must have as many rows or more.
        for (int i = 0; i < this.achieved.length; ++i) {
            this.achieved[i] = false;
            this.stats[i][0] = 0;
            this.stats[i][1] = 0;
        }
        this.bestTimes[0] = 0;
        this.bestTimes[1] = 0;
    }

    /**
     * Field order here is the record layout and must match load exactly. With three games
     * the record is 4 + 8 + 3*9 + 8 + 1 = 48 bytes.
     */
    public final boolean save() {
        RecordStore store = null;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(this.unlocked[1]);
            out.writeBoolean(this.musicOn);
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.vibrateOn);
            out.writeInt(this.score);
            out.writeInt(this.coins);
            for (int i = 0; i < this.achieved.length; ++i) {
                out.writeBoolean(this.achieved[i]);
                out.writeInt(this.stats[i][0]);
                out.writeInt(this.stats[i][1]);
            }
            out.writeInt(this.bestTimes[0]);
            out.writeInt(this.bestTimes[1]);
            out.writeBoolean(this.tutorialDone);
            final byte[] record = bytes.toByteArray();
            store = RecordStore.openRecordStore(this.recordName, true);
            // The record store keeps a single record; the first save adds it as id 1, later saves
            // overwrite id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Returns false when the store does not exist or is empty, leaving the current fields
     * unchanged.
     */
    public final boolean load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.recordName, false);
            if (store.getNumRecords() == 0) {
                return false;
            }
            final byte[] record = store.getRecord(1);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            this.unlocked[1] = in.readBoolean();
            this.musicOn = in.readBoolean();
            this.soundOn = in.readBoolean();
            this.vibrateOn = in.readBoolean();
            this.score = in.readInt();
            this.coins = in.readInt();
            // A record shorter than the layout throws part-way, so fields read before the failure
            // keep their new values while false is returned.
            for (int i = 0; i < this.achieved.length; ++i) {
                this.achieved[i] = in.readBoolean();
                this.stats[i][0] = in.readInt();
                this.stats[i][1] = in.readInt();
            }
            this.bestTimes[0] = in.readInt();
            this.bestTimes[1] = in.readInt();
            this.tutorialDone = in.readBoolean();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(store);
        }
    }

    private static void close(final RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
