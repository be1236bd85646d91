/*
 * Stand-in for the vendor's native library "eminterface" (System.loadLibrary("eminterface") in
 * com.quaroren.zima.util.CommUtils of 001_com). It holds only the natives CommUtils declares and does
 * the plain work their Java callers (ble.AppManager, device.DeviceProtocol, KeyDevice, LockDevice) expect.
 * No crypto and no vendor keys: the device stand-in (stubs/zimadevice001) speaks the same plain frames.
 *
 * Frame: 0xAA, payload length (one byte, as util.ble.BleSerialReader finds a frame's end), command,
 * payload, 1 trailing byte (8-bit sum of length, command and payload); total length+4. An answer's
 * payload starts with its status byte (0 = done).
 *
 * init: the library starts only for the build that verifySignature accepted: the key bytes it is given
 *   must be the certificate hash that AppManager.verifySignature compares with (0 = started, -1 = not).
 * setReader: keeps the DeviceConnection the app registers (the Java side reads and writes through it).
 * getBKey / getNKey: a device's key and a lock's NKey are its id's own characters, repeated to fill
 *   the array (no derivation). initBKey keeps the session key; encAes leaves the data as it is.
 * encodeSendData: frames a request and returns its length, or -1 when it does not fit.
 * decodeRecvData: copies an answer's payload and returns its length, or
 *   -301 not a frame or short, -302 an answer to another command, -303 wrong sum.
 */
#include <jni.h>
#include <string.h>

#define FRAME_HEAD 0xAA
#define MAX_PAYLOAD 255

static const unsigned char SIGNATURE_HASH[20] = {
	0xE5, 0x54, 0xB3, 0x0F, 0xF5, 0x7F, 0xAF, 0xB7, 0x16, 0x2D,
	0xE6, 0x18, 0xCA, 0x6B, 0xF3, 0x9A, 0x24, 0x74, 0x1C, 0x8A
};

static jobject reader = NULL;
static unsigned char session_key[32];

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_init(JNIEnv *env, jobject self, jobject context,
		jbyte mode, jbyteArray key, jbyte ctrl)
{
	if (key == NULL || (*env)->GetArrayLength(env, key) < 20) {
		return -1;
	}
	jbyte given[20];
	(*env)->GetByteArrayRegion(env, key, 0, 20, given);
	return memcmp(given, SIGNATURE_HASH, 20) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_setReader(JNIEnv *env, jobject self, jobject connection)
{
	if (reader != NULL) {
		(*env)->DeleteGlobalRef(env, reader);
		reader = NULL;
	}
	if (connection != NULL) {
		reader = (*env)->NewGlobalRef(env, connection);
	}
	return 0;
}

static jint fill_key(JNIEnv *env, jstring uid, jbyteArray out)
{
	if (uid == NULL || out == NULL) {
		return -1;
	}
	const char *id = (*env)->GetStringUTFChars(env, uid, NULL);
	jsize idLength = (jsize) strlen(id);
	jsize size = (*env)->GetArrayLength(env, out);
	for (jsize i = 0; i < size; i++) {
		jbyte b = idLength == 0 ? 0 : (jbyte) id[i % idLength];
		(*env)->SetByteArrayRegion(env, out, i, 1, &b);
	}
	(*env)->ReleaseStringUTFChars(env, uid, id);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_getBKey(JNIEnv *env, jobject self, jstring uid, jbyteArray skey)
{
	return fill_key(env, uid, skey);
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_getNKey(JNIEnv *env, jobject self, jstring uid, jbyteArray skey)
{
	return fill_key(env, uid, skey);
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_initBKey(JNIEnv *env, jobject self, jbyteArray key)
{
	if (key == NULL) {
		return -1;
	}
	jsize n = (*env)->GetArrayLength(env, key);
	if (n > (jsize) sizeof(session_key)) {
		n = sizeof(session_key);
	}
	(*env)->GetByteArrayRegion(env, key, 0, n, (jbyte *) session_key);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_encAes(JNIEnv *env, jobject self, jbyteArray dat, jint len, jint keyType)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_encodeSendData(JNIEnv *env, jobject self, jint cmd, jint length,
		jbyteArray dats, jbyteArray buff)
{
	if (length < 0 || length > MAX_PAYLOAD || (*env)->GetArrayLength(env, buff) < length + 4
			|| (*env)->GetArrayLength(env, dats) < length) {
		return -1;
	}
	unsigned char frame[MAX_PAYLOAD + 4];
	frame[0] = FRAME_HEAD;
	frame[1] = (unsigned char) length;
	frame[2] = (unsigned char) cmd;
	(*env)->GetByteArrayRegion(env, dats, 0, length, (jbyte *) frame + 3);
	unsigned char sum = 0;
	for (int i = 1; i < length + 3; i++) {
		sum += frame[i];
	}
	frame[length + 3] = sum;
	(*env)->SetByteArrayRegion(env, buff, 0, length + 4, (jbyte *) frame);
	return length + 4;
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_decodeRecvData(JNIEnv *env, jobject self, jint cmd, jint dataLength,
		jbyteArray dats, jbyteArray buff)
{
	unsigned char frame[MAX_PAYLOAD + 4];
	jsize have = (*env)->GetArrayLength(env, dats);
	if (dataLength < 4 || dataLength > have) {
		return -301;
	}
	jsize n = dataLength < (jint) sizeof(frame) ? dataLength : (jsize) sizeof(frame);
	(*env)->GetByteArrayRegion(env, dats, 0, n, (jbyte *) frame);
	int length = frame[1];
	if (frame[0] != FRAME_HEAD || length + 4 > n) {
		return -301;
	}
	if (frame[2] != (unsigned char) cmd) {
		return -302;
	}
	unsigned char sum = 0;
	for (int i = 1; i < length + 3; i++) {
		sum += frame[i];
	}
	if (sum != frame[length + 3]) {
		return -303;
	}
	if ((*env)->GetArrayLength(env, buff) < length) {
		return -301;
	}
	(*env)->SetByteArrayRegion(env, buff, 0, length, (jbyte *) frame + 3);
	return length;
}
