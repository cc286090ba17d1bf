package quickgame.client.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** The saved data: one record store open at a time, records numbered from 1. */
public class Storage {
	private static RecordStore store;

	/** Opens the store (creating it if missing) and makes sure it has at least `records` records. The third argument is not used. */
	public static void open(String name, int records, Object unused) {
		// Only one store is held, so the previous one is closed first.
		close();
		try {
			store = RecordStore.openRecordStore(name, true);
			while (store.getNumRecords() < records) {
				store.addRecord(null, 0, 0);
			}
		} catch (Exception e) {
			// If opening fails, store stays null. read then returns null and write throws.
			e.printStackTrace();
		}
	}

	/** Replaces the store by a new one of `records` empty records and leaves it open. */
	public static void create(String name, int records) throws Exception {
		close();
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
			// nothing to replace
		}
		store = RecordStore.openRecordStore(name, true);
		for (int i = 0; i < records; i++) {
			store.addRecord(null, 0, 0);
		}
	}

	/** Replaces the store `to` by a copy of the store `from` and leaves `to` open. */
	public static void copy(String from, String to) throws Exception {
		close();
		store = RecordStore.openRecordStore(from, false);
		// The ids issued so far include deleted records. Those read as null and stay empty in the
		// copy.
		byte[][] records = new byte[store.getNextRecordID() - 1][];
		for (int i = 0; i < records.length; i++) {
			records[i] = read(i + 1);
		}
		// create closes from before it replaces to.
		create(to, records.length);
		for (int i = 0; i < records.length; i++) {
			if (records[i] != null) {
				write(records[i], i + 1);
			}
		}
	}

	/** The data of the record, or null if it is empty or absent (or no store is open). */
	public static byte[] read(int id) {
		try {
			byte[] data = store.getRecord(id);
			// A zero-length record reads as null, the same as an absent one.
			if (data != null && data.length > 0) {
				return data;
			}
		} catch (Exception e) {
			// absent record or no open store
		}
		return null;
	}

	/** The record as a stream; empty when the record is empty or absent. */
	public static DataInputStream readStream(int id) {
		byte[] data = read(id);
		if (data == null) {
			data = new byte[0];
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static void write(byte[] data, int id) throws Exception {
		if (store == null) {
			throw new Exception("no record store open");
		}
		// The record must already exist; open and create add the empty records beforehand.
		store.setRecord(id, data, 0, data.length);
	}

	public static void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				// already closed
			}
			store = null;
		}
	}
}
