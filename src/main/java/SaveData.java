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
     * unlocked[0] starts false here but reset(false) sets it true; neither save nor load touches
     * unlocked[0].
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
     * Preferences and score, achievements, stats and best times are always cleared; unlocked
     * flags, coins and tutorialDone are cleared only when keepProgress is false.
     */
    public final void reset(final boolean keepProgress) {
        this.musicOn = true;
        this.soundOn = true;
        this.vibrateOn = false;
        if (!keepProgress) {
            this.unlocked[0] = true;
            this.unlocked[1] = true;
            this.coins = 0;
            this.tutorialDone = false;
        }
        this.score = 0;
        // achieved.length drives the loop, so stats must have at least as many rows as achieved.
        for (int i = 0; i < this.achieved.length; ++i) {
            this.achieved[i] = false;
            this.stats[i][0] = 0;
            this.stats[i][1] = 0;
        }
        this.bestTimes[0] = 0;
        this.bestTimes[1] = 0;
    }

    /**
     * Field order here is the record layout and must match load exactly. With three achievements
     * the record is 4 + 8 + 3*9 + 8 + 1 = 48 bytes.
     */
    public final boolean save() {
        RecordStore openRecordStore = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.unlocked[1]);
            dataOutputStream.writeBoolean(this.musicOn);
            dataOutputStream.writeBoolean(this.soundOn);
            dataOutputStream.writeBoolean(this.vibrateOn);
            dataOutputStream.writeInt(this.score);
            dataOutputStream.writeInt(this.coins);
            for (int i = 0; i < this.achieved.length; ++i) {
                dataOutputStream.writeBoolean(this.achieved[i]);
                dataOutputStream.writeInt(this.stats[i][0]);
                dataOutputStream.writeInt(this.stats[i][1]);
            }
            dataOutputStream.writeInt(this.bestTimes[0]);
            dataOutputStream.writeInt(this.bestTimes[1]);
            dataOutputStream.writeBoolean(this.tutorialDone);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            openRecordStore = RecordStore.openRecordStore(this.recordName, true);
            // The record store keeps a single record; the first save adds it as id 1, later saves
            // overwrite id 1.
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(openRecordStore);
        }
    }

    /**
     * Returns false when the store does not exist or is empty, leaving the current fields
     * unchanged.
     */
    public final boolean load() {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(this.recordName, false);
            if (openRecordStore.getNumRecords() == 0) {
                return false;
            }
            final byte[] record = openRecordStore.getRecord(1);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            this.unlocked[1] = dataInputStream.readBoolean();
            this.musicOn = dataInputStream.readBoolean();
            this.soundOn = dataInputStream.readBoolean();
            this.vibrateOn = dataInputStream.readBoolean();
            this.score = dataInputStream.readInt();
            this.coins = dataInputStream.readInt();
            // A record shorter than the layout throws part-way, so fields read before the failure
            // keep their new values while false is returned.
            for (int i = 0; i < this.achieved.length; ++i) {
                this.achieved[i] = dataInputStream.readBoolean();
                this.stats[i][0] = dataInputStream.readInt();
                this.stats[i][1] = dataInputStream.readInt();
            }
            this.bestTimes[0] = dataInputStream.readInt();
            this.bestTimes[1] = dataInputStream.readInt();
            this.tutorialDone = dataInputStream.readBoolean();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(openRecordStore);
        }
    }

    private static void close(final RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
