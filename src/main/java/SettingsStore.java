/*
 * Keeps three string settings as records 1 to 3 of a record store managed by RecordStoreBase; they
 * default to "0", "AAA" and "EMPTY". createDefaultData adds them in order to a new store, so they
 * get record ids 1, 2 and 3. loadData reads them back, and updateValue rewrites all three records
 * after changing one.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class SettingsStore extends RecordStoreBase {
	private String[] values = new String[3];

	public SettingsStore(final String name) {
		super(name);
		values[0] = "0";
		values[1] = "AAA";
		values[2] = "EMPTY";
	}

	/**
	 * Returns the internal array itself, so writes through it change the values without saving
	 * them.
	 */
	public final String[] getValues() {
		return this.values;
	}

	/**
	 * Opens the store, writes every record with setRecord, then closes it. An index outside 0-2,
	 * or any store error, is rethrown as an Exception carrying the store name, after an open store
	 * is closed. Strings are stored in the platform default encoding.
	 */
	public final void updateValue(final int index, final String value)
			throws Exception {
		try {
			this.open();
			this.values[index] = value;

			try {
				byte[] byteArray;
				for (int i = 0; i < 3; ++i) {
					final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
							12);
					final DataOutputStream dataOutputStream = new DataOutputStream(
							byteArrayOutputStream);
					dataOutputStream.write(this.values[i].getBytes());
					dataOutputStream.flush();
					dataOutputStream.close();
					byteArray = byteArrayOutputStream.toByteArray();
					this.getRecordStore().setRecord(i + 1, byteArray, 0,
							byteArray.length);
				}
			} catch (Exception ex) {
				throw new Exception(
						this.getStoreName() + "::updateData::" + ex);
			}
			if (this.getRecordStore() == null) {
				return;
			}
			this.close();
		} catch (Exception ex) {
			if (this.getRecordStore() != null) {
				this.close();
			}
			throw new Exception(
					this.getStoreName() + "::updateScores::" + ex);
		}
	}

	protected final void loadData() throws Exception {
		try {
			for (int i = 0; i < 3; ++i) {
				// Record ids start at 1, hence i + 1.
				final byte[] record = this.getRecordStore().getRecord(i + 1);
				this.values[i] = new String(record);
			}
		} catch (Exception ex) {
			throw new Exception(this.getStoreName() + "::" + "loadData" + "::"
					+ ex);
		}
	}

	protected final void createDefaultData() throws Exception {
		try {
			byte[] byteArray;
			for (int i = 0; i < 3; ++i) {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						12);
				final DataOutputStream dataOutputStream = new DataOutputStream(
						byteArrayOutputStream);
				dataOutputStream.write(this.values[i].getBytes());
				dataOutputStream.flush();
				dataOutputStream.close();
				byteArray = byteArrayOutputStream.toByteArray();
				this.getRecordStore().addRecord(byteArray, 0, byteArray.length);
			}
		} catch (Exception ex) {
			throw new Exception(this.getStoreName() + "::" + "createDefaultData"
					+ "::" + ex);
		}
	}
}
