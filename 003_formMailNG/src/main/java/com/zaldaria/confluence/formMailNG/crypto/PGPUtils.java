/*
 * Encrypts data for the holder of a public key and decrypts it again with a private key and a
 * passphrase, using the Cryptix OpenPGP library. Encryption reads the first key bundle from the
 * key stream, wraps the plaintext in a literal message, encrypts it to that bundle and
 * ASCII-armours the result. Decryption reads the first key bundle and the first message, then
 * unwraps the literal data. The string and file variants call into or mirror these two paths, and
 * checked failures at each stage are rethrown as PGPException, most after a message on System.err.
 */
package com.zaldaria.confluence.formMailNG.crypto;

import cryptix.jce.provider.CryptixCrypto;
import cryptix.message.EncryptedMessage;
import cryptix.message.EncryptedMessageBuilder;
import cryptix.message.KeyBundleMessage;
import cryptix.message.LiteralMessage;
import cryptix.message.LiteralMessageBuilder;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.MessageFactory;
import cryptix.message.NotEncryptedToParameterException;
import cryptix.openpgp.PGPArmouredMessage;
import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.pki.KeyBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

public class PGPUtils {
	
	static boolean initialised = false;
	
	static {
		// Runs once when the class loads and registers both Cryptix providers, without which the
		// "OpenPGP" factory lookups below fail; Security.addProvider returns -1 and adds nothing
		// when a provider of that name is already installed.
		if (!initialised) {
			Security.addProvider(new CryptixCrypto());
			Security.addProvider(new CryptixOpenPGP());
		}	
		initialised = true;
	}
	
	/**
	 * Returns the armoured ciphertext bytes. publicKey is closed once its key has been read, or
	 * once reading has failed, so the caller cannot reuse the stream.
	 */
	public static byte[] encrypt (InputStream publicKey, byte[] toEncrypt) throws PGPException {
		KeyBundle bundle;

		try {
			// publicKey holds a public key, or really an entire keyring.
			MessageFactory mf = MessageFactory.getInstance("OpenPGP");
			try {
				Collection msgs = mf.generateMessages(publicKey);
				// Only the first message in the keyring is used. An empty keyring, or a first
				// message that is not a key bundle, ends in an unchecked NoSuchElementException or
				// ClassCastException that is not wrapped in PGPException.
				KeyBundleMessage kbm = (KeyBundleMessage) msgs.iterator().next();
				bundle = kbm.getKeyBundle();
			} finally {
				publicKey.close();
			}
		} catch (IOException ioe) {
			throw new PGPException(ioe);
		} catch (NoSuchAlgorithmException nsae) {
			System.err
					.println("Cannot find the OpenPGP MessageFactory. This usually means that the Cryptix OpenPGP provider is not installed correctly.");
			throw new PGPException(nsae);
		} catch (MessageException me) {
			System.err.println("Reading keybundle failed.");
			me.printStackTrace();
			throw new PGPException(me);
		}

		LiteralMessage litmsg = null;
		try {
			// Build a literal (unencrypted) message from the input bytes.
			LiteralMessageBuilder lmb = LiteralMessageBuilder.getInstance("OpenPGP");
			lmb.init(toEncrypt);
			litmsg = (LiteralMessage) lmb.build();
		} catch (NoSuchAlgorithmException nsae) {
			System.err
					.println("Cannot find the OpenPGP LiteralMessageBuilder. This usually means that the Cryptix OpenPGP provider is not installed correctly.");
			throw new PGPException(nsae);
		} catch (MessageException me) {
			System.err.println("Creating the literal message failed.");
			throw new PGPException(me);
		}

		Message msg = null;
		try {
			// Wrap the literal message in an encrypted message,
			// with the owner of the keybundle as recipient.
			EncryptedMessageBuilder emb = EncryptedMessageBuilder.getInstance("OpenPGP");
			emb.init(litmsg);
			// The recipient is the whole bundle read above, so decrypt can open the result with
			// the matching private key.
			emb.addRecipient(bundle);
			msg = emb.build();
		} catch (NoSuchAlgorithmException nsae) {
			System.err
					.println("Cannot find the OpenPGP EncryptedMessageBuilder. This usually means that the Cryptix OpenPGP provider is not installed correctly.");
			throw new PGPException(nsae);
		} catch (MessageException me) {
			System.err.println("Creating the encrypted message failed.");
			throw new PGPException(me);
		}

		byte[] encrypted = null;
		try {
			// ASCII-armour the message.
			PGPArmouredMessage armoured = new PGPArmouredMessage(msg);
			// The armoured encoding is printable ASCII text, which lets encryptPassword turn it
			// into a String without loss.
			encrypted = armoured.getEncoded();

		} catch (MessageException me) {
			System.err.println("Writing the encrypted message failed.");
			throw new PGPException(me);
		}
		return encrypted;
	}
	
	public static String encryptPassword (InputStream publicKey, String password) throws PGPException { 
		// The password is encoded, and the result decoded, with the platform default charset; a
		// null password throws NullPointerException.
		return new String(encrypt(publicKey, password.getBytes()));
	}
	
	
	/**
	 * Takes the same key and builder steps as encrypt, but the plaintext is the whole file read
	 * into memory, the message is marked compressed, and the armoured output goes to the encrypted
	 * file instead of being returned.
	 */
	public static void encryptFile(InputStream publicKey, File toEncrypt, File encrypted) throws PGPException {
		KeyBundle bundle;

		try {
			// publicKey holds a public key, or really an entire keyring.
			MessageFactory mf = MessageFactory.getInstance("OpenPGP");
			try {
				Collection msgs = mf.generateMessages(publicKey);
				KeyBundleMessage kbm = (KeyBundleMessage) msgs.iterator().next();
				bundle = kbm.getKeyBundle();
			} finally {
				publicKey.close();
			}
		} catch (IOException ioe) {
			System.err
					.println("IOException... You did remember to run the GenerateAndWriteKey example first, right?");
			ioe.printStackTrace();
			throw new PGPException(ioe);
		} catch (NoSuchAlgorithmException nsae) {
			System.err
					.println("Cannot find the OpenPGP MessageFactory. This usually means that the Cryptix OpenPGP provider is not installed correctly.");
			nsae.printStackTrace();
			throw new PGPException(nsae);
		} catch (MessageException me) {
			System.err.println("Reading keybundle failed.");
			me.printStackTrace();
			throw new PGPException(me);
		}

		LiteralMessage litmsg = null;
		try {
			byte[] msg = FileUtils.readFileToByteArray(toEncrypt);
			
			// Build a literal (unencrypted) message from the file contents.
			LiteralMessageBuilder lmb = LiteralMessageBuilder.getInstance("OpenPGP");
			lmb.init(msg);
			litmsg = (LiteralMessage) lmb.build();
			
		} catch (NoSuchAlgorithmException nsae) {
			System.err
					.println("Cannot find the OpenPGP LiteralMessageBuilder. This usually means that the Cryptix OpenPGP provider is not installed correctly.");
			nsae.printStackTrace();
			throw new PGPException(nsae);
		} catch (MessageException me) {
			System.err.println("Creating the literal message failed.");
			me.printStackTrace();
			throw new PGPException(me);
		} catch (Exception e) {
			System.err.println("Error reading file to encrypt");
			e.printStackTrace();
			throw new PGPException(e);
		}

		Message msg = null;
		try {
			// Wrap the literal message in an encrypted message,
			// with the owner of the keybundle as recipient.
			EncryptedMessageBuilder emb = EncryptedMessageBuilder.getInstance("OpenPGP");
			
			emb.init(litmsg);
			emb.addRecipient(bundle);
			// Set before build, because the attribute only affects the message that build then
			// produces.
			emb.setAttribute("compressed", "true");
			msg = emb.build();
			
		} catch (NoSuchAlgorithmException nsae) {
			System.err
					.println("Cannot find the OpenPGP EncryptedMessageBuilder. This usually means that the Cryptix OpenPGP provider is not installed correctly.");
			nsae.printStackTrace();
			throw new PGPException(nsae);
		} catch (MessageException me) {
			System.err.println("Creating the encrypted message failed.");
			me.printStackTrace();
			throw new PGPException(me);
		}

		try {
			// ASCII-armour the message and write it to the target file.
		
			PGPArmouredMessage armoured = new PGPArmouredMessage(msg);
			
			// The source file was already read fully into memory, so encrypted may name the same
			// file as toEncrypt; opening this stream truncates any existing content.
			FileOutputStream out = new FileOutputStream(encrypted);
			try {
				out.write(armoured.getEncoded());
			} finally {
				out.close();
			}
		} catch (MessageException me) {
			System.err.println("Writing the encrypted message failed.");
			me.printStackTrace();
			throw new PGPException(me);
		} catch (IOException ioe) {
			System.err.println("Writing the encrypted message failed.");
			ioe.printStackTrace();
			throw new PGPException(ioe);
		}
	}
	
	
	/**
	 * Returns the decrypted literal bytes. message is closed once read, but privateKey is left
	 * open, so the caller keeps ownership of it.
	 */
	public static byte[] decrypt(InputStream privateKey, InputStream message, String paraphrase) throws PGPException {
		KeyBundle bundle;
		MessageFactory mf;
		try {
			mf = MessageFactory.getInstance("OpenPGP");
			// privateKey is a keyring of OpenPGP private keys.
			Collection msgs = mf.generateMessages(privateKey);
			KeyBundleMessage kbm = (KeyBundleMessage) msgs.iterator().next();
			bundle = kbm.getKeyBundle();
		} catch (IOException ioe) {
			throw new PGPException(ioe);
		} catch (NoSuchAlgorithmException nsae) {
			System.err
					.println("Cannot find the OpenPGP MessageFactory. This usually means that the Cryptix OpenPGP provider is not installed correctly.");
			throw new PGPException(nsae);
		} catch (MessageException me) {
			System.err.println("Reading keybundle failed.");
			me.printStackTrace();
			throw new PGPException(me);
		}

		EncryptedMessage em;
		try {
			try {
				// Reuses the factory created for the key. Only the first message is taken, and if
				// it is not an EncryptedMessage, a ClassCastException escapes unwrapped.
				Collection msgs = mf.generateMessages(message);
				em = (EncryptedMessage) msgs.iterator().next();
			} finally {
				message.close();
			}
		} catch (IOException ioe) {
			System.err.println("IOException... You did remember to run the Encrypt example first, right?");
			ioe.printStackTrace();
			throw new PGPException(ioe);
		} catch (MessageException me) {
			System.err.println("Reading message failed.");
			me.printStackTrace();
			throw new PGPException(me);
		}

		byte[] unencrypted = null;
		try {
			// A null paraphrase throws NullPointerException here, before any decryption is
			// attempted.
			Message msg = em.decrypt(bundle, paraphrase.toCharArray());
			// The cast to LiteralMessage matches what encrypt and encryptFile build.
			unencrypted = ((LiteralMessage) msg).getBinaryData();
		} catch (NotEncryptedToParameterException netpe) {
			System.err.println("Not encrypted to this key.");
			netpe.printStackTrace();
			throw new PGPException(netpe);
		} catch (UnrecoverableKeyException uke) {
			System.err.println("Invalid passphrase.");
			uke.printStackTrace();
			throw new PGPException(uke);
		} catch (MessageException me) {
			System.err.println("Decrypting message failed.");
			me.printStackTrace();
			throw new PGPException(me);
		}
		
		return unencrypted;
	}
	
	public static String decryptPassword (InputStream privateKey, InputStream message, String paraphrase) throws PGPException {
		return new String(decrypt(privateKey, message, paraphrase));
	}
		
	
	/**
	 * The whole plaintext is held in memory before it is written back, and the same File object is
	 * returned. Any failure, including a PGPException from decrypt, is wrapped in a new
	 * PGPException. decrypt has already closed the stream, so the close in finally runs on a
	 * closed stream.
	 */
	public static File decryptFile (InputStream privateKey, File file, String paraphrase) throws PGPException {
		// Decrypts in place, overwriting the given file.
		try {
			FileInputStream in = new FileInputStream(file);
			
			byte[] unencrypted;
			try {
				unencrypted = decrypt(privateKey, in, paraphrase);
			} finally {
				in.close();
			}
		
			FileUtils.writeByteArrayToFile(file, unencrypted);
			unencrypted = null;
			return file;
		} catch (Exception e) {
			throw new PGPException(e);
		}
	}
}
