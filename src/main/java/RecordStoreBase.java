import javax.microedition.rms.RecordStore;

/**
 * A named record store that fills itself with defaults when it is new, and otherwise loads what
 * it holds, each time it is opened.
 */
public abstract class RecordStoreBase {
	private final String storeName;
	private RecordStore recordStore = null;

	public RecordStoreBase(final String name) {
		this.storeName = name;
	}

	/**
	 * A store with no records gets the defaults from the subclass's current fields; otherwise
	 * loadData replaces those fields. Every open needs a close.
	 */
	public final void open() throws Exception {
		this.recordStore = RecordStore.openRecordStore(this.storeName, true);
		if (this.recordStore.getNumRecords() == 0) {
			this.createDefaultData();
		} else {
			this.loadData();
		}
	}

	public final void close() throws Exception {
		this.recordStore.closeRecordStore();
		// Nulling the field lets getRecordStore() != null tell whether the store is open.
		this.recordStore = null;
	}

	public final RecordStore getRecordStore() {
		return this.recordStore;
	}

	public final String getStoreName() {
		return this.storeName;
	}

	protected abstract void loadData() throws Exception;

	protected abstract void createDefaultData() throws Exception;
}
