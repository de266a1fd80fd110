package com.zenrivio.encryption;

import android.util.Log;

import com.intel.android.log.Logger;

/**
 * Wrapper around RijndaelAlg that reports through status codes. Negative values are errors, setup
 * calls return 1 on success, and block calls return the number of bits processed.
 */
class RijndaelApi{

	static final String TAG = "RijndaelApi";
	static final int BITSPERBLOCK = 128;// Default number of bits for both the Cipher Key and the Block

	static final int MAXROUNDS = 14;// Number of rounds for the 256-bit key
	/**
	 * 8 words of 32 bits hold the largest block or key, which is 256 bits.
	 */
	static final int MAXBC = 8;
	static final int MAXKC = 8;

	static final int DIR_ENCRYPT = 0;// Are we encrypting?

	static final int DIR_DECRYPT = 1;// Are we decrypting?

	static final int BAD_KEY_DIR = -1;// An invalid direction was given for the specified `direction`.

	static final int BAD_KEY_MAT = -2; // An invalid key material was provided for the specified `keyMaterial`.

	static final int BAD_KEY_INSTANCE = -3;// The key handle(instance) supplied as an argument is null.

	static final int BAD_CIPHER_MODE = -4;// An invalid mode was provided for the specified `mode`.

	static final int BAD_CIPHER_STATE = -5;// The cipher or key state does not allow the requested operation.

	static final int BAD_CIPHER_INSTANCE = -7;// The IV supplied to cipherInit is not valid hex.

	static final int MAX_KEY_SIZE = 64;// # of bytes needed to represent the largest key we support

	static final int MAX_IV_SIZE = 16;// # of bytes needed to represent an IV

	static final int MODE_ECB = 1;// Electronic Code Book

	static final int MODE_CBC = 2;// Cipher Block Chaining

	static final int MODE_CFB1 = 3;// 1-bit Cipher Feedback

	/**
	 * blockLen stays 0 until the caller sets it. cipherInit and the block calls size their loops
	 * from it, so it must be set first.
	 */
	public static class cipherInstance{// Structure defining the cipher (fairly opaque to the caller)

		public byte[] IV = null;// the initialization vector
		public byte mode = 0; // the CIPHER mode
		public int blockLen = 0;// the number of bits per block

		public cipherInstance() {
			super();
			IV = new byte[MAXBC * 4];
		}

	}

	public static class keyInstance{// Structure defining the key (fairly opaque to the caller)

		public byte direction = 0; // direction (DIR_ENCRYPT or DIR_DECRYPT)

		public int keyLen = 0; // length of the key (in bits)

		public byte[] keyMaterial = null; // raw key data as ASCII hex

		/**
		 * This stays -1 until set. makeKey builds the schedule for this size, and blockDecrypt
		 * requires it to equal cipher.blockLen.
		 */
		public int blockLen = -1;// the number of bits per block

		public byte[][][] keySched = null;// key schedule

		public keyInstance() {
			super();
			keyMaterial = new byte[MAX_KEY_SIZE + 1];
			// There are 15 round keys (MAXROUNDS + 1). Each is 4 by 8 so that a 256-bit block
			// fits.
			keySched = new byte[MAXROUNDS + 1][4][];

			for (int i = 0; i < MAXROUNDS + 1; i++) {
				keySched[i] = new byte[4][];
				for (int j = 0; j < 4; j++) {
					keySched[i][j] = new byte[8];
				}
			}
		}

	}

	public static int blockDecrypt(cipherInstance cipher, keyInstance key, byte[] input, int inputLen, byte[] outBuffer) throws Exception {
		int retVal = BAD_CIPHER_STATE;

		// Null arguments, an encrypting key or mismatched block lengths all return
		// BAD_CIPHER_STATE here, before the key checks below can give BAD_KEY_MAT.
		if ((cipher == null) || (key == null) || (key.direction == DIR_ENCRYPT) || (cipher.blockLen != key.blockLen)) {
			return retVal;
		}

		if ((key == null)
				|| (key.direction != DIR_DECRYPT)
				|| ((key.keyLen != 128) && (key.keyLen != 192) && (key.keyLen != 256))) {
			retVal = BAD_KEY_MAT;
		} else if ((cipher == null)
				|| ((cipher.mode != MODE_ECB) && (cipher.mode != MODE_CBC) && (cipher.mode != MODE_CFB1))
				|| ((cipher.blockLen != 128) && (cipher.blockLen != 192) && (cipher.blockLen != 256))) {
			retVal = BAD_CIPHER_STATE;
		} else {
			byte[][] block = new byte[4][MAXBC];

			// inputLen is in bits. For example, 256 bits with a blockLen of 128 gives 2 blocks at
			// byte offsets 0 and 16. A trailing partial block is left unprocessed.
			int numBlocks = inputLen / cipher.blockLen; // number of blocks

			switch (cipher.mode) {
				case MODE_ECB:
					// In each pass we process one block
					for (int i = 0; i < numBlocks; i++) {
						/* Generate blocks */
						for (int row = 0; row < (cipher.blockLen / 32); row++) {
							for (int col = 0; col < 4; col++) {
								// Input byte 4*row+col goes to block[col][row], so each pass over
								// row fills one 32-bit state column.
								block[col][row] = (byte) (input[(cipher.blockLen / 8) * i + (row * 4) + col] & 0xff);
							}
						}

						RijndaelAlg.rijndaelDecrypt(block, key.keyLen, cipher.blockLen, key.keySched);

						for (int row = 0; row < (cipher.blockLen / 32); row++) {
							for (int col = 0; col < 4; col++) {
								outBuffer[(cipher.blockLen / 8) * i + (row * 4) + col] = block[col][row];
							}
						}
					}
					break;

				case MODE_CBC:
					if (numBlocks < 1) {
						break;
					}
					/*
					 * First block
					 */
					for (int row = 0; row < cipher.blockLen / 32; row++) {
						for (int col = 0; col < 4; col++) {
							block[col][row] = (byte) (input[(row * 4) + col] & 0xff);
						}
					}

					RijndaelAlg.rijndaelDecrypt(block, key.keyLen, cipher.blockLen, key.keySched);
					for (int row = 0; row < cipher.blockLen / 32; row++) {
						for (int col = 0; col < 4; col++) {

							// The first block is XORed with cipher.IV. The IV is read but never
							// updated, so every call restarts the chain from it.
							byte i = cipher.IV[(row * 4) + col];
							byte j = block[col][row];

							byte k = (byte) (i ^ j);
							outBuffer[(row * 4) + col] = k;
						}
					}

					/*
					 * Following blocks
					 */
					for (int i = 1; i < numBlocks; i++) {
						byte in = 0;
						for (int row = 0; row < cipher.blockLen / 32; row++) {
							for (int col = 0; col < 4; col++) {
								in = (byte) (input[(cipher.blockLen / 8) * i + (row * 4) + col] & 0xff);
								block[col][row] = in;
								// row 4 exists only when blockLen is 192 or 256, so this logs only
								// for those sizes, and only on the third block.
								if ((i == 2) && (col == 0) && (row == 4) && Logger.isLoggable(TAG, Log.DEBUG)) {
									Logger.debug("Here", in + "");
								}
							}
						}

						RijndaelAlg.rijndaelDecrypt(block, key.keyLen, cipher.blockLen, key.keySched);

						// XOR with the previous ciphertext block
						for (int row = 0; row < cipher.blockLen / 32; row++) {
							for (int col = 0; col < 4; col++) {
								int index = (cipher.blockLen / 8) * i + (row * 4) + col;
								byte b1 = block[col][row];
								// blockLen*4/32 is blockLen/8 bytes, which is one block back. For
								// 128 bits it reads the ciphertext 16 bytes earlier, so input and
								// outBuffer must not overlap.
								byte b2 = input[index - (cipher.blockLen * 4 / 32)];
								byte k = (byte) (b1 ^ b2);
								outBuffer[index] = k;
							}
						}
					}
					break;
				// MODE_CFB1 passes the mode check above but lands here and returns
				// BAD_CIPHER_STATE.
				default:
					return retVal;
			}

			// This is the count of bits processed, not bytes.
			retVal = numBlocks * cipher.blockLen;

		}

		return retVal;
	}

	public static int blockEncrypt(cipherInstance cipher, keyInstance key, byte[] input, int inputLen, byte[] outBuffer) throws Exception {
		int ret = BAD_CIPHER_STATE;

		if ((key == null) || (key.direction != DIR_ENCRYPT)
				|| ((key.keyLen != 128) && (key.keyLen != 192) && (key.keyLen != 256))) {
			ret = BAD_KEY_MAT;
		} else if ((cipher == null)
				|| ((cipher.mode != MODE_ECB) && (cipher.mode != MODE_CBC) && (cipher.mode != MODE_CFB1))
				|| ((cipher.blockLen != 128) && (cipher.blockLen != 192) && (cipher.blockLen != 256))) {
			ret = BAD_CIPHER_STATE;
		} else
		{
			byte[][] block = new byte[4][8];

			int numBlocks = inputLen / cipher.blockLen; // number of blocks to be encrypted

			switch (cipher.mode) {

				case MODE_ECB:
					for (int i = 0; i < numBlocks; i++) // In each pass we process one block
					{
						/* Generate blocks */
						for (int row = 0; row < (cipher.blockLen / 32); row++) {
							for (int col = 0; col < 4; col++) {
								block[col][row] = (byte) (input[(cipher.blockLen / 8) * i + (row * 4) + col] & 0xff);
							}
						}

						RijndaelAlg.rijndaelEncrypt(block, key.keyLen, cipher.blockLen, key.keySched);

						for (int row = 0; row < (cipher.blockLen / 32); row++) {
							for (int col = 0; col < 4; col++) {
								outBuffer[(cipher.blockLen / 8) * i + (row * 4) + col] = block[col][row];
							}
						}
					}
					break;

				case MODE_CBC:
					/*
					 * Load the IV into the block
					 */
					for (int row = 0; row < cipher.blockLen / 32; row++) {
						for (int col = 0; col < 4; col++) {
							// The chain starts from cipher.IV on every call, and the IV itself is
							// never advanced.
							block[col][row] = (byte) (cipher.IV[(row * 4) + col] & 0xff);
						}
					}

					for (int i = 0; i < numBlocks; i++) {
						// XOR the plaintext into the chained block
						for (int row = 0; row < cipher.blockLen / 32; row++) {
							for (int col = 0; col < 4; col++) {
								block[col][row] ^= (byte) (input[(cipher.blockLen / 8) * i + (row * 4) + col] & 0xff);
							}
						}

						// The ciphertext stays in block and becomes the chain value that the next
						// plaintext block is XORed into.
						RijndaelAlg.rijndaelEncrypt(block, key.keyLen, cipher.blockLen, key.keySched);

						for (int row = 0; row < cipher.blockLen / 32; row++) {
							for (int col = 0; col < 4; col++) {
								outBuffer[(cipher.blockLen / 8) * i + (row * 4) + col] = block[col][row];
							}
						}
					}
					break;

				default:
					return ret;

			}

			ret = numBlocks * cipher.blockLen;

		}
		return ret;
	}

	/**
	 * Returns 1 on success. cipher.blockLen fixes how many hex pairs are read, and with the
	 * default of 0 nothing is read or cleared.
	 */
	public static int cipherInit(cipherInstance cipher, byte mode, byte[] IV) {
		int ret = 1;

		if ((mode != MODE_ECB) && (mode != MODE_CBC) && (mode != MODE_CFB1)) {
			ret = BAD_CIPHER_MODE;
		} else {
			cipher.mode = mode;

			if (IV != null) {
				for (int i = 0; i < (cipher.blockLen / 8); i++) {
					// IV holds ASCII hex with two characters per byte, high nibble first, so
					// '3','F' becomes 0x3F. Codes 48-57, 97-102 and 65-70 are '0'-'9', 'a'-'f' and
					// 'A'-'F'.
					int j = ((int) IV[i * 2]);

					if (j >= 48 && j <= 57) {
						j -= 48;
						j = j << 4;
					} else if (j >= 97 && j <= 102) {
						j -= 97;
						j = (j + 10) << 4;
					} else if (j >= 65 && j <= 70) {
						j -= 65;
						j = (j + 10) << 4;
					} else {
						// The mode is already changed, and any bytes decoded so far stay in
						// cipher.IV.
						return BAD_CIPHER_INSTANCE;
					}

					int k = ((int) IV[i * 2 + 1]);
					if (k >= 48 && k <= 57) {
						k -= 48;
						j ^= k;
					} else if (k >= 97 && k <= 102) {
						k -= 97;
						j ^= k + 10;
					} else if (k >= 65 && k <= 70) {
						k -= 65;
						j ^= k + 10;
					} else {
						return BAD_CIPHER_INSTANCE;
					}

					cipher.IV[i] = (byte) j;
				}
			} else {
				for (int i = 0; i < (cipher.blockLen / 8); i++) {
					cipher.IV[i] = 0;
				}
			}
		}

		return ret;
	}

	/**
	 * Runs only the given number of rounds on a single block, taken from the first blockLen/8
	 * bytes of input.
	 */
	static int cipherUpdateRounds(cipherInstance cipher, keyInstance key, byte[] input, int inputLen, byte[] outBuffer, int rounds) throws Exception {
		int retVal = 1;
		byte[][] block = new byte[4][MAXBC];
		if ((cipher == null) || (key == null) || (cipher.blockLen != key.blockLen)) {
			retVal = BAD_CIPHER_STATE;
		} else {
			for (int i = 0; i < (cipher.blockLen / 32); i++) {
				for (int j = 0; j < 4; j++) {
					block[j][i] = (byte) (input[i * 4 + j] & 0xff);
				}
			}

			switch (key.direction) {
				case DIR_ENCRYPT:
					RijndaelAlg.rijndaelEncryptRound(block, key.keyLen, cipher.blockLen, key.keySched, rounds);
					break;
				case DIR_DECRYPT:
					RijndaelAlg.rijndaelDecryptRound(block, key.keyLen, cipher.blockLen, key.keySched, rounds);
					break;
				default:
					return BAD_KEY_DIR;
			}

			for (int i = 0; i < (cipher.blockLen / 32); i++) {
				for (int j = 0; j < 4; j++) {
					outBuffer[i * 4 + j] = block[j][i];
				}
			}
		}

		return retVal;
	}

	/**
	 * Returns 1 on success. key.blockLen must already be set, since the schedule is built for it.
	 */
	public static int makeKey(keyInstance key, byte direction, int keyLen, String keyMaterial) throws Exception {
		int ret = 0;

		byte[][] k = new byte[4][MAXKC];

		if (key == null) {
			ret = BAD_KEY_INSTANCE;
		} else if ((direction != DIR_ENCRYPT) && (direction != DIR_DECRYPT)) {
			ret = BAD_KEY_DIR;
		} else {
			// This is stored before keyLen is checked, so a BAD_KEY_MAT return still leaves the
			// new direction in place.
			key.direction = direction;

			if ((keyLen != 128) && (keyLen != 192) && (keyLen != 256)) {
				return BAD_KEY_MAT;
			}

			key.keyLen = keyLen;

			// A null or blank string keeps the key's existing keyMaterial buffer, which must then
			// already hold the hex.
			if (keyMaterial != null && keyMaterial.trim().length() > 0) {
				key.keyMaterial = keyMaterial.getBytes();
			}

			// Reads keyLen/4 hex characters, which is 32 for a 128-bit key and 64 for a 256-bit
			// key.
			for (int i = 0; i < (key.keyLen / 8); i++) {
				int j = ((int) key.keyMaterial[i * 2]);

				if (j >= 48 && j <= 57) {
					j -= 48;
					j = j << 4;
				} else if (j >= 97 && j <= 102) {
					j -= 97;
					j = (j + 10) << 4;
				} else if (j >= 65 && j <= 70) {
					j -= 65;
					j = (j + 10) << 4;
				} else {
					return BAD_KEY_MAT;
				}

				int kk = ((int) key.keyMaterial[i * 2 + 1]);
				if (kk >= 48 && kk <= 57) {
					kk -= 48;
					j ^= kk;
				} else if (kk >= 97 && kk <= 102) {
					kk -= 97;
					j ^= kk + 10;
				} else if (kk >= 65 && kk <= 70) {
					kk -= 65;
					j ^= kk + 10;
				} else {
					return BAD_KEY_MAT;
				}

				// Key bytes fill the array column by column. For example, byte 5 goes to k[1][1].
				k[i % 4][i / 4] = (byte) j;
			}

			RijndaelAlg.rijndaelKeySched(k, key.keyLen, key.blockLen, key.keySched);

			ret = 1;
		}

		return ret;
	}
}
