/*
 * Keeps the best score and name for three difficulties, both in arrays and in a record store.
 * Record id is index + 1, and each record holds an int score followed by a UTF name. Opening a new
 * store writes the three defaults; opening an existing one loads all three, which setScore relies
 * on before it replaces one slot, rewrites that record and closes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The best score and its name for each of the three difficulties, one record each.
 */
public final class HighScoreStore extends RecordStoreBase {
	public String[] names = {"AAA", "AAA", "AAA"};
	private int[] scores = new int[3];

	public HighScoreStore(final String name) {
		super(name);
	}

	public final int[] getScores() {
		return this.scores;
	}

	/**
	 * A difficulty outside 0 to 2 throws before any write, and close runs only when open got as
	 * far as holding a store.
	 */
	public final void setScore(final int score, final int difficulty, final String name)
			throws Exception {
		try {
			this.open();
			this.scores[difficulty] = score;
			this.names[difficulty] = name;
			final byte[] byteArray = this.toRecord(difficulty);
			this.getRecordStore().setRecord(difficulty + 1, byteArray, 0, byteArray.length);
		} finally {
			if (this.getRecordStore() != null) {
				this.close();
			}
		}
	}

	private byte[] toRecord(final int i) throws Exception {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		dataOutputStream.writeInt(this.scores[i]);
		dataOutputStream.writeUTF(this.names[i]);
		dataOutputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Reads ids 1 to 3, the ids that the three addRecord calls received in a new store.
	 */
	protected final void loadData() throws Exception {
		for (int i = 0; i < 3; ++i) {
			final DataInputStream dataInputStream = new DataInputStream(
					new ByteArrayInputStream(this.getRecordStore().getRecord(i + 1)));
			this.scores[i] = dataInputStream.readInt();
			this.names[i] = dataInputStream.readUTF();
		}
	}

	protected final void createDefaultData() throws Exception {
		for (int i = 0; i < 3; ++i) {
			final byte[] byteArray = this.toRecord(i);
			this.getRecordStore().addRecord(byteArray, 0, byteArray.length);
		}
	}
}
