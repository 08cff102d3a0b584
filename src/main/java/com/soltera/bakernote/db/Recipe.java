/*
 * Models a recipe as an ORMLite row and moves it between three forms: the database columns, a JSON
 * object used for sharing, and a binary stream that also carries the recipe's thumbnail and cover
 * images. Formula and process steps are stored in columns as JSON strings, while arrFormula and
 * arrProc hold the parsed arrays, and toJSONObject prefers the stored strings. serialize and
 * deserialize must keep the same field order, and deserialize skips the fields that older serial
 * versions lack. Image files are resolved under the app directory by appDirFile.
 */
package com.soltera.bakernote.db;

import com.j256.ormlite.field.DatabaseField;
import com.soltera.bakernote.Global;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipe {
	public final static String ID = "id";
	public final static String NAME = "name";
	public final static String REVIEW = "review";
	public final static String FORMULA = "formula";
	public final static String CALORIES = "calo";
	public final static String COST = "cost";
	public final static String PHOTO_NAME = "photo_name";
	public final static String HAS_SHARED = "has_shared";
	public final static String DATE = "date";
	public final static String DIV = "div";
	public final static String PROCESS = "process";
	private static final String TAG = Recipe.class.getSimpleName();
	@DatabaseField(generatedId = true , columnName = ID)
	public int id;
	@DatabaseField(columnName = NAME)
	public String name;
	@DatabaseField(columnName = REVIEW)
	public String review;
	/**
	 * These are not columns; they hold the parsed forms of formulaJSONStr and procJSONStr, which
	 * deserialize fills only after the whole record is read.
	 */
	public JSONArray arrFormula = new JSONArray();
	public JSONArray arrProc = new JSONArray();
	@DatabaseField(columnName = CALORIES)
	public double calories;
	@DatabaseField(columnName = COST)
	public double cost;
	/**
	 * Defaults to 1 for new objects; the stream and JSON paths overwrite it.
	 */
	@DatabaseField(columnName = DIV)
	public int div = 1;
	@DatabaseField(columnName = PHOTO_NAME)
	public String photoName;
	@DatabaseField(columnName = HAS_SHARED)
	public boolean hasShared;
	@DatabaseField(columnName = DATE)
	public String date;
	
	@DatabaseField(columnName = FORMULA)
	public String formulaJSONStr;
	@DatabaseField(columnName = PROCESS)
	public String procJSONStr;
	
	@Override
	public String toString() {
		return this.toJSONObject().toString();
	}
	public JSONObject toJSONObject(){
		JSONObject obj = new JSONObject();
		try {
			obj.put(ID, id);
			obj.put(NAME, name);
			obj.put(REVIEW, review);
			// A stored string takes precedence over the in-memory array, so edits made only to
			// arrFormula are not exported while formulaJSONStr is set.
			obj.put(FORMULA, formulaJSONStr == null ? arrFormula.toString() : formulaJSONStr);
			obj.put(PROCESS, procJSONStr == null ? arrProc.toString() : procJSONStr);
			obj.put(CALORIES, calories);
			obj.put(COST, cost);
			obj.put(DIV, div);
			obj.put(PHOTO_NAME, photoName);
			obj.put(HAS_SHARED, hasShared);
			obj.put(DATE, date);
		} catch (JSONException e) {
		}
		return obj;
	}
	/**
	 * name, calo, cost, div, photo_name and date are required and throw JSONException when absent.
	 * A missing formula leaves arrFormula null; a missing process, as recipes shared before steps
	 * existed have, gives no steps. Every imported recipe is marked shared.
	 */
	public void fromJSONObject(JSONObject obj) throws JSONException{
		name = obj.getString(NAME);
		review = obj.has(REVIEW) ? obj.getString(REVIEW) : "";
		arrFormula = obj.has(FORMULA) ? new JSONArray(obj.getString(FORMULA)) : null;
		arrProc = obj.has(PROCESS) ? new JSONArray(obj.getString(PROCESS)) : new JSONArray();
		calories = obj.getDouble(CALORIES);
		cost = obj.getDouble(COST);
		div = obj.getInt(DIV);
		photoName = obj.getString(PHOTO_NAME);
		hasShared = true;
		date = obj.getString(DATE);
	
	}
	
	/**
	 * Optional strings are written as a boolean flag followed by the value, and an empty string
	 * counts as absent, so it comes back as null.
	 */
	public void serialize( DataOutputStream dos ) throws IOException {
		dos.writeUTF(name);
		if( review != null && review.length() > 0 ) {
			dos.writeBoolean(true);
			dos.writeUTF(review);
		} else {
			dos.writeBoolean(false);
		}
		
		if( formulaJSONStr != null && formulaJSONStr.length() > 0 ) {
			dos.writeBoolean(true);
			dos.writeUTF(formulaJSONStr);
		} else {
			dos.writeBoolean(false);
		}
		
		if( procJSONStr != null && procJSONStr.length() > 0 ) {
			dos.writeBoolean(true);
			dos.writeUTF(procJSONStr);
		} else {
			dos.writeBoolean(false);
		}
		dos.writeDouble(calories);
		dos.writeDouble(cost);
		dos.writeInt(div);
		// date is written here and again at the end; deserialize always reads this copy, and reads
		// the trailing copy only for serial versions above 2.
		dos.writeUTF(date);
		
		if( photoName != null && photoName.length() > 0 ) {
			dos.writeBoolean(true);
			dos.writeUTF(photoName);
			
			// Each image is written as its byte length as a long, followed by the raw bytes, with
			// the thumbnail before the cover.
			File file = appDirFile( Global.THUMB_PREFIX + photoName + ".jpg" );
			dos.writeLong(file.length());
			FileInputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int numBytes;
			// The loop stops when read returns -1 at end of file.
			while( (numBytes = fis.read(buffer)) > 0 ) {
				dos.write(buffer, 0, numBytes);
			}
			fis.close();
			
			file = appDirFile( Global.COVER_PREFIX + photoName + ".jpg" );
			dos.writeLong(file.length());
			fis = new FileInputStream(file);
			while( (numBytes = fis.read(buffer)) > 0 ) {
				dos.write(buffer, 0, numBytes);
			}
			fis.close();
		} else {
			dos.writeBoolean(false);
		}	
		dos.writeBoolean(hasShared);
		dos.writeUTF(date);
	}
	
	/**
	 * Reads the fields in the order serialize writes them. Versions 1 and below have no process
	 * flag, and versions up to 2 end after the images, with no shared flag or trailing date.
	 */
	public void deserialize( int serialVersion, DataInputStream dis ) throws IOException, JSONException {
		name = dis.readUTF();
		if( dis.readBoolean() ) {
			review = dis.readUTF();
		} else {
			review = null;
		}
		
		if( dis.readBoolean() ) {
			formulaJSONStr = dis.readUTF();
		} else {
			formulaJSONStr = null;
			// An absent formula leaves arrFormula null rather than empty, matching the JSON import
			// path.
			arrFormula = null;
		}
		
		if(serialVersion > 1){ // 读取制作过程之前，需要先判断版本
			if( dis.readBoolean() ) {
				procJSONStr = dis.readUTF();
			} else {
				procJSONStr = null;
				arrProc = null;
			}
		}
		
		calories = dis.readDouble();
		cost = dis.readDouble();
		div = dis.readInt();
		date = dis.readUTF();
		
		if( dis.readBoolean() ) {
			photoName = dis.readUTF();
			
			long filesize = dis.readLong();
			File file = appDirFile( Global.THUMB_PREFIX + photoName + ".jpg" );
			FileOutputStream fos = new FileOutputStream(file);
			
			byte[] buffer = new byte[4096];
			int byteCount = (int)Math.min(buffer.length, filesize);
			int numBytes;
			// byteCount is never above the bytes still owed, so no read consumes the next field. For
			// example, 5000 bytes: the first read takes up to 4096, then byteCount becomes 904.
			while( filesize > 0 ) {
				// read may return fewer bytes than asked for, so the loop keeps going until the
				// recorded length is used up.
				numBytes = dis.read(buffer, 0, byteCount);
				fos.write(buffer, 0, numBytes);
				
				filesize -= numBytes;
				if( filesize < byteCount ) {
					byteCount = (int)filesize;
				}
			}
			fos.close();
			
			filesize = dis.readLong();
			file = appDirFile( Global.COVER_PREFIX + photoName + ".jpg" );
			fos = new FileOutputStream(file);
			
			byteCount = (int)Math.min(buffer.length, filesize);
			while( filesize > 0 ) {
				numBytes = dis.read(buffer, 0, byteCount);
				fos.write(buffer, 0, numBytes);
				
				filesize -= numBytes;
				if( filesize < byteCount ) {
					byteCount = (int)filesize;
				}
			}
			fos.close();
		} else {
			// A record without images clears photoName, so a reused object keeps no name from an
			// earlier record.
			photoName = null;
		}
		
		if( serialVersion > 2 ){
			hasShared = dis.readBoolean();
		}
		// Overwrites the date read after div with the trailing copy.
		if( serialVersion > 2 ){
			date = dis.readUTF();
		}
		// Parsed once the whole record is read, so a bad string leaves the stream at the next record.
		if( formulaJSONStr != null ) {
			arrFormula = new JSONArray( formulaJSONStr );
		}
		if( procJSONStr != null ) {
			arrProc = new JSONArray( procJSONStr );
		}
	}
	
	private static File appDirFile( String fileName ) throws IOException {
		// The base path gets a trailing separator so that a sibling folder whose name begins with
		// the app directory's name fails the prefix test.
		String basePath = new File( Global.APP_DIR, "." ).getCanonicalPath();
		if( !basePath.endsWith(File.separator) ) {
			basePath += File.separator;
		}
		File file = new File( Global.APP_DIR, fileName ).getCanonicalFile();
		// Canonical paths resolve segments such as "..", so a photo name like ../x that lands
		// outside the app directory throws IOException instead of opening a file.
		if( !file.getPath().startsWith(basePath) ) {
			throw new IOException("Invalid photo name: " + fileName);
		}
		return file;
	}
}
