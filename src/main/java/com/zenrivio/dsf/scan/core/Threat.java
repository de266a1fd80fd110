package com.zenrivio.dsf.scan.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrivio.utils.ScanItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

/**
 * Threat represents a threat found on an infected object, with its type, name, variant, path and weight, plus optional
 * meta data per threat object.
 */
public final class Threat implements Parcelable, ScanItem {
	// threat category
	public static enum Category {
		/**
		 * Malware category is the representation of related {@link Type}: Exploit, Malware, Phishing, Trojan, Virus,
		 * Spam.
		 */
		Malware, // "Malware"

		/**
		 * PUP category is the representation of related {@link Type}: PUP, Suspicious.
		 */
		PUP, // "PUP"

		/**
		 * No special category defines.
		 */
		Generic
		// "Generic"
	}

	// threat type, list order from high to low
	public static enum Type {
		/**
		 * Severity falls in declaration order, from 90 down to 10.
		 */
		Exploit("Exploit", 90), Malware("Malware", 80), Phishing("Phishing", 70), Trojan("Trojan", 60), Virus("Virus",
				50), PUP("PUP", 40), Spam("Spam", 30), Suspicious("Suspicious", 20), Other("Other", 10), ;

		/**
		 * Get {@link Type} instance from the representation used by this lib.
		 * 
		 * @param typeString
		 * @return instance of {@link Type} if match, null otherwise.
		 */
		public static Type getType(String typeString) {
			// Exact, case-sensitive match; a null or unknown string gives null.
			for (Type type : VALUES) {
				if (type.getTypeString().equals(typeString)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * @return severity defined
		 */
		public int getSeverity() {
			return mSeverity;
		}

		/**
		 * @return string of this type
		 */
		public String getTypeString() {
			return mTypeName;
		}

		@SuppressWarnings("unused")
		private Type(String typeName, int severity) {
			mTypeName = typeName;
			mSeverity = severity;
		}

		/**
		 * Cached once because values() returns a new array on every call.
		 */
		private static final Type[] VALUES = values();

		private final String mTypeName;
		private final int mSeverity;
	}

	// methods to create an instance
	static public String buildObjUri(String objContentType, String objID) {
		return objContentType + "://" + objID;
	}

	static public Threat create(String infectedObjType, String infectedObjID, Type type, String threatName,
			String threatVariant, String threatPath, int threatWeight, String infectedObjName) {
		return new Threat(infectedObjType, infectedObjID, type, threatName, threatVariant, threatPath, threatWeight,
				infectedObjName);
	}

	static public String getObjContentType(String objUri) {
		int pos = objUri.indexOf("://");
		return (-1 == pos) ? null : objUri.substring(0, pos);
	}

	static public String getObjID(String objUri) {
		int pos = objUri.indexOf("://");
		return (-1 == pos) ? null : objUri.substring(pos + 3);
	}

	// implementation of Parcelable
	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = true;
		if (this != o) {
			if ((o == null) || o.getClass() != getClass()) {
				ret = false;
			} else {
				Threat sd = (Threat) o;
				// Equality covers URI, type, name, variant, path and display name but not weight
				// or meta.
				ret = (this.hashCode() == sd.hashCode()) && (mType == sd.mType)
						&& TextUtils.equals(mInfectedObjUri, sd.mInfectedObjUri) && TextUtils.equals(mName, sd.mName)
						&& TextUtils.equals(mVariant, sd.mVariant) && TextUtils.equals(mPath, sd.mPath)
						&& TextUtils.equals(mInfectedObjDisplayName, sd.mInfectedObjDisplayName);
			}
		}

		return ret;
	}

	public Category getCategory() {
		Category c = Category.Generic;
		switch (getType()) {
		case Exploit:
		case Malware:
		case Phishing:
		case Trojan:
		case Virus:
		case Spam:
			c = Category.Malware;
			break;
		case PUP:
		case Suspicious:
			c = Category.PUP;
			break;
		// Other maps to Generic.
		default:
			break;
		}

		return c;
	}

	public String getInfectedObjID() {
		return mInfectedObjID;
	}

	public String getInfectedObjName() {
		return mInfectedObjDisplayName;
	}

	public String getInfectedObjType() {
		return mInfectedObjType;
	}

	public String getInfectedObjUri() {
		return mInfectedObjUri;
	}

	/**
	 * Same as {@link #getInfectedObjType()}, under the newer name.
	 */
	public String getContentType() {
		return mInfectedObjType;
	}

	/**
	 * Same as {@link #getInfectedObjUri()}, under the newer name: the threat's id in the threat
	 * manager.
	 */
	public String getId() {
		return mInfectedObjUri;
	}

	/**
	 * Same as {@link #getInfectedObjID()}, under the newer name.
	 */
	public String getObjectId() {
		return mInfectedObjID;
	}

	/**
	 * Same as {@link #getInfectedObjName()}, under the newer name.
	 */
	public String getObjectName() {
		return mInfectedObjDisplayName;
	}

	/**
	 * Same as {@link #getName()}, under the newer name.
	 */
	public String getMalwareName() {
		return mName;
	}

	/**
	 * Same as {@link #getType()}, under the newer name.
	 */
	public Type getMalwareType() {
		return mType;
	}

	/**
	 * Synchronized because mMeta is created lazily in putMeta and replaced in putMetaMapBytes.
	 */
	public synchronized String getMeta(String meta) {
		return (mMeta == null) ? null : mMeta.get(meta);
	}

	public synchronized byte[] getMetaMapBytes() {
		// Returns null both when there is no meta and when serialization fails.
		byte[] bytes = null;
		if (mMeta != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);

				oos.writeObject(mMeta);

				bytes = baos.toByteArray();
				oos.close();
			} catch (Exception exp) {
			}
		}

		return bytes;
	}

	public String getName() {
		return mName;
	}

	public String getPath() {
		return mPath;
	}

	public Type getType() {
		return mType;
	}

	public String getVariant() {
		return mVariant;
	}

	public int getWeight() {
		return mWeight;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	public synchronized void putMeta(String key, String meta) {
		if (mMeta == null)
			mMeta = new HashMap<String, String>();

		mMeta.put(key, meta);
	}

	@SuppressWarnings("unchecked")
	public synchronized void putMetaMapBytes(byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only HashMap and String may be resolved, so the stream can carry nothing but
					// a string map. Any failure, including null bytes, is swallowed and leaves
					// mMeta unchanged.
					if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in meta map");
					}
					return super.resolveClass(desc);
				}
			};
			// Replaces any existing meta rather than merging into it.
			mMeta = (HashMap<String, String>) ois.readObject();
			ois.close();
		} catch (Exception exp) {
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in Threat(Parcel) exactly.
		dest.writeString(mInfectedObjType);
		dest.writeString(mInfectedObjID);
		dest.writeString(mType.getTypeString());
		dest.writeString(mName);
		dest.writeString(mVariant);
		dest.writeString(mPath);
		dest.writeInt(mWeight);
		dest.writeString(mInfectedObjDisplayName);
		dest.writeString(mInfectedObjUri);
		// The stored hash is written as is and is not recomputed on read.
		dest.writeInt(mHashCode);
		{
			byte[] metaBytes = getMetaMapBytes();
			if (metaBytes == null) {
				// A length of 0 means no meta; the reader only reads the array when the length is
				// above 0.
				dest.writeInt(0);
			} else {
				dest.writeInt(metaBytes.length);
				dest.writeByteArray(metaBytes);
			}
		}
	}

	public static final Parcelable.Creator<Threat> CREATOR = new Parcelable.Creator<Threat>() {

		/** {@inheritDoc} */
		@Override
		public Threat createFromParcel(Parcel source) {
			return new Threat(source);
		}

		/** {@inheritDoc} */
		@Override
		public Threat[] newArray(int size) {
			return new Threat[size];
		}
	};

	// constructors
	private Threat(String infectedObjType, String infectedObjID, Type type, String threatName, String threatVariant,
			String threatPath, int threatWeight, String infectedObjDisplayName) {
		// Variant and path may be null; every other argument is required.
		if ((null == infectedObjType) || (null == infectedObjID) || (null == type) || (null == threatName)
				|| (null == infectedObjDisplayName)) {
			throw new IllegalArgumentException();
		}

		mInfectedObjType = infectedObjType;
		mInfectedObjID = infectedObjID;
		mType = type;
		mName = threatName;
		// A null variant or path becomes "", so the hash and the parcel never see null for them.
		mVariant = (threatVariant == null) ? "" : threatVariant;
		mPath = (threatPath == null) ? "" : threatPath;
		mWeight = threatWeight;
		mInfectedObjDisplayName = infectedObjDisplayName;

		mInfectedObjUri = buildObjUri(mInfectedObjType, mInfectedObjID);
		{
			StringBuilder sb = new StringBuilder(512);
			// Strings are joined without separators, and weight and meta are left out, so threats
			// that differ only in weight or meta share a hash.
			sb.append(mInfectedObjUri).append(mType.getTypeString()).append(mName).append(mVariant).append(mPath)
					.append(mInfectedObjDisplayName);
			mHashCode = sb.toString().hashCode();
		}
	}

	private Threat(Parcel src) {
		mInfectedObjType = src.readString();
		mInfectedObjID = src.readString();
		// An unknown type string leaves mType null.
		mType = Type.getType(src.readString());
		mName = src.readString();
		mVariant = src.readString();
		mPath = src.readString();
		mWeight = src.readInt();
		mInfectedObjDisplayName = src.readString();
		mInfectedObjUri = src.readString();
		mHashCode = src.readInt();
		{
			int length = src.readInt();
			if (length > 0) {
				byte[] metaBytes = new byte[length];
				src.readByteArray(metaBytes);
				putMetaMapBytes(metaBytes);
			}
		}
	}

	private final String mInfectedObjType;
	private final String mInfectedObjID;

	private final Type mType;
	private final String mName;
	private final String mVariant;
	private final String mPath;
	private final int mWeight;

	private final String mInfectedObjDisplayName;

	private final int mHashCode;
	private final String mInfectedObjUri;

	/**
	 * Created lazily by putMeta; null means no meta.
	 */
	private HashMap<String, String> mMeta = null;
}
