/*
 * Holds licence entries keyed by app id and feature id, plus an optional name, and reads and
 * writes them in a compact binary format. An unknown pair gets a new unpermitted trial entry whose
 * expiry lies trialDays ahead, which marks the data dirty until the next save.
 */
package app.dictionary.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

class RegistrationData {
	static class Entry {
		public Entry(int app, int feature) {
			this.appId = app;
			this.featureId = feature;
		}

		int appId = 0;
		int featureId = 0;
		boolean permitted = false;
		long expiry = 0;
	}

	int trialDays = 7;
	String name = null;
    boolean dirty = false;

    Vector entries = new Vector();

    RegistrationData(int trialDays) {
        this.trialDays = trialDays;
    }

	// ------------------------------------------------------------

	Entry findOrCreateEntry(int appId, int featureId) {
		Entry entry;
		for (int i = 0; i < entries.size(); ++i) {
			entry = (Entry) entries.elementAt(i);
			if (entry.appId == appId && entry.featureId == featureId) {
				return entry;
			}
		}
		// initialize a demo
		entry = new Entry(appId, featureId);
		// The expiry is now plus trialDays in milliseconds. Casting to long before multiplying
		// keeps, for example, 30 days (2,592,000,000 ms) from overflowing an int.
		entry.expiry = new Date().getTime();
		entry.expiry += ((long) trialDays) * 24 * 3600 * 1000;
		entries.addElement(entry);
		dirty = true;
		return entry;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isPermitted(int appId, int featureId) {
		// App id 0 is always permitted and never creates an entry.
		if (appId == 0) {
			return true;
		} else {
			Entry entry = findOrCreateEntry(appId, featureId);
			// Returns only the stored flag; the expiry is not read here.
			return entry.permitted;
		}
	}

	// -------------------------------------------------------------

	public void load(InputStream in) {
		// Reads an int version and an int count, then per entry an int appId, an int featureId, a
		// boolean permitted flag and a long expiry. A read error stops loading but keeps the
		// entries already read.
		entries.removeAllElements();
		DataInputStream data = new DataInputStream(in);
		try {
			int version = data.readInt();
			int count = data.readInt();
			for (; count > 0; count--) {
				int appId = data.readInt();
				int featureId = data.readInt();
				Entry entry = new Entry(appId, featureId);
				entry.permitted = data.readBoolean();
				entry.expiry = data.readLong();
				entries.addElement(entry);
			}

			// The name flag and the name exist only from version 2 onward.
			if (version > 1) {
				if (data.readBoolean())
					name = data.readUTF();
			}
		} catch (IOException e) {
		}
	}

	void save(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// Always writes version 2, so the name flag is always present in saved data.
		data.writeInt(2);
		data.writeInt(entries.size());
		for (int i = 0; i < entries.size(); ++i) {
			Entry entry = (Entry) entries.elementAt(i);
			data.writeInt(entry.appId);
			data.writeInt(entry.featureId);
			data.writeBoolean(entry.permitted);
			data.writeLong(entry.expiry);
		}

		if (name != null) {
			data.writeBoolean(true);
			data.writeUTF(name);
		} else {
			data.writeBoolean(false);
		}

		dirty = false;
	}

}
