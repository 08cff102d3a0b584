/*
 * Holds one ingredient as an ORMLite row and converts it to and from a binary stream. serialize
 * writes the fields in a fixed order, and deserialize reads them back in that same order. The
 * expiry date comes last, behind a presence flag.
 */
package com.soltera.bakernote.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * @功能说明：食材信息
 */
public class Ingredients {
	
	public final static String ID = "id";
	public final static String NAME = "name";
	public final static String UNIT = "unit";
	public final static String WEIGHT = "weight";
	public final static String PRICE = "price";
	public final static String CALORIES = "calories";
	public final static String BUY_DATE = "buy_date";
	public final static String EXP_DATE = "exp_date";
	@DatabaseField(generatedId = true, columnName = ID)
	public int id;
	@DatabaseField(columnName = NAME)
	public String name;
	@DatabaseField(columnName = UNIT)
	public int unit;
	@DatabaseField(columnName = WEIGHT)
	public double weight;
	@DatabaseField(columnName = PRICE)
	public  double price;
	@DatabaseField(columnName = CALORIES)
	public double calories;
	@DatabaseField(columnName = BUY_DATE)
	public String buyDate;
	@DatabaseField(columnName = EXP_DATE)
	public String expDate;
	
	/**
	 * name and buyDate go through writeUTF, which needs a non-null string, so only expDate may be
	 * null here.
	 */
	public void serialize( DataOutputStream dos ) throws IOException {
		dos.writeUTF(name);
		dos.writeInt(unit);
		dos.writeDouble(weight);
		dos.writeDouble(price);
		dos.writeDouble(calories);
		dos.writeUTF(buyDate);
		
		// A boolean flag comes before the optional expiry date so the reader knows whether a
		// string follows.
		if( expDate != null ) {
			dos.writeBoolean(true);
			dos.writeUTF(expDate);
		} else {
			dos.writeBoolean(false);
		}
	}
	
	public void deserialize( int serialversion, DataInputStream dis ) throws IOException {
		name = dis.readUTF();
		unit = dis.readInt();
		weight = dis.readDouble();
		price = dis.readDouble();
		calories = dis.readDouble();
		buyDate = dis.readUTF();
		
		// Streams of serial version 3 or lower carry no expiry field, so nothing more is read and
		// expDate keeps its previous value.
		if( serialversion > 3 ) {
			boolean hasExpDate = dis.readBoolean();
			if( hasExpDate ) {
				expDate = dis.readUTF();
			}
		}
	}
	
}
