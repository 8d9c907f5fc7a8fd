/*
 * Marks command parameters whose JSON text travels as a single-entry zip archive, and holds the
 * helpers both sides use. The client zips UTF-8 bytes and carries the archive as an ISO-8859-1
 * string. That charset maps each byte to one char, so the server gets the exact bytes back before
 * tryUnzip restores the text.
 */
package com.fenlerel.connect.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Zip {

	class Util {
		public static final String iso = "ISO-8859-1";

		public static byte[] unzip(byte[] data) throws IOException {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ZipInputStream zis = new ZipInputStream(bais);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			
			
			// No first entry means the input is not an archive. Only the first entry is ever read.
			if (zis.getNextEntry() == null) {
				throw new IOException("not zipped");
			}
			int size;
			byte[] buffer = new byte[8196];

	        // Copies the first entry in buffer-sized chunks until read reports its end.
	        while ((size = zis.read(buffer)) > 0) {
	            baos.write(buffer, 0, size);
	        }
			
			return baos.toByteArray();
		}

		public static byte[] zip(byte[] data)  throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			
			// One entry with an empty name holds all the data. close finishes the archive, which
			// must happen before the bytes are taken.
			ZipEntry entry = new ZipEntry("");
			zos.putNextEntry(entry);
			
			zos.write(data);
			zos.close();
			
			return baos.toByteArray();
			
		}

		public static String zip(String data) {
			try {
				return new String(zip(data.getBytes("UTF-8")), iso);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Any IOException, including a corrupt archive, returns the input unchanged, so plain text
		 * passes through.
		 */
		public static String tryUnzip(String data) {
			try {
				byte[] bytes = unzip(data.getBytes(iso));				
				return new String(bytes, "UTF-8");
			} catch (IOException e) {
				// probably not zipped
				return data;
			}
		}

	}

}
