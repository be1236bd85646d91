/*
 * Stand-in for the vendor's native library "zima" (System.loadLibrary("zima") in
 * com.quaroren.zima.util.CommUtils of 002_quaroren). It holds only the natives CommUtils declares
 * and does the plain work its Java callers expect: procOneComm frames a request, writes it through
 * the reader the app registered with setReader (a util.driver.CommListener) and fills the result
 * from the answer read back through the same reader. No crypto; nothing is decoded.
 *
 * Frame: 0xAA, payload length (below 128 in one byte, which the readers take as the frame's
 * length; a longer request, such as a firmware chunk, gives it in two bytes, 0x80 | high, low), payload, 2 trailing bytes (16-bit sum of the payload, high byte first); total length+4.
 * Payload: plain text "name=value;" pairs. A request carries its command and deviceType and the
 * public fields its util.protocol subclass declares; an answer carries any public fields of the
 * result object (commState, retState, deviceId, ...). Numbers are decimal, strings as they are
 * with '%', ';' and '=' written as %25, %3B and %3D; a null string is left out.
 *
 * init: the library starts only for the build that checkSignature accepted: the key bytes it is given
 *   must be the certificate hash that AppContext.checkSignature compares with (0 = started, -1 = not).
 *
 * procOneComm returns 0 when an answer was read and applied, else
 *   1 no reader set, 2 write failed, 3 read timed out, short or not a frame,
 *   4 request does not fit one frame.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PAYLOAD 127
#define REQUEST_MAX 1000
#define FRAME_MAX (MAX_PAYLOAD + 4)
#define WRITE_TIMEOUT 5000
#define READ_TIMEOUT 10000

static const unsigned char SIGNATURE_HASH[20] = {
	0xE5, 0x54, 0xB3, 0x0F, 0xF5, 0x7F, 0xAF, 0xB7, 0x16, 0x2D,
	0xE6, 0x18, 0xCA, 0x6B, 0xF3, 0x9A, 0x24, 0x74, 0x1C, 0x8A
};

static jobject reader = NULL;
static jint other = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_setReader(JNIEnv *env, jobject self, jobject listener)
{
	pthread_mutex_lock(&lock);
	if (reader != NULL) {
		(*env)->DeleteGlobalRef(env, reader);
		reader = NULL;
	}
	if (listener != NULL) {
		reader = (*env)->NewGlobalRef(env, listener);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_setOther(JNIEnv *env, jobject self, jint value)
{
	other = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_init(JNIEnv *env, jobject self, jobject context,
		jbyte readerType, jbyteArray key, jbyte ctrl)
{
	if (key == NULL || (*env)->GetArrayLength(env, key) < 20) {
		return -1;
	}
	jbyte given[20];
	(*env)->GetByteArrayRegion(env, key, 0, 20, given);
	return memcmp(given, SIGNATURE_HASH, 20) == 0 ? 0 : -1;
}

/* appends "name=value;" with the value escaped; returns the new length or -1 when it overflows */
static int put_pair(char *out, int pos, const char *name, const char *value)
{
	int n = (int) strlen(name);
	if (pos + n + 1 > REQUEST_MAX) {
		return -1;
	}
	memcpy(out + pos, name, n);
	pos += n;
	out[pos++] = '=';
	for (const char *p = value; *p; p++) {
		if (*p == '%' || *p == ';' || *p == '=') {
			if (pos + 3 > REQUEST_MAX) {
				return -1;
			}
			pos += sprintf(out + pos, "%%%02X", (unsigned char) *p);
		} else {
			if (pos + 1 > REQUEST_MAX) {
				return -1;
			}
			out[pos++] = *p;
		}
	}
	if (pos + 1 > REQUEST_MAX) {
		return -1;
	}
	out[pos++] = ';';
	return pos;
}

static char *type_name(JNIEnv *env, jobject field, char *buf, size_t size)
{
	jclass fieldClass = (*env)->GetObjectClass(env, field);
	jmethodID getType = (*env)->GetMethodID(env, fieldClass, "getType", "()Ljava/lang/Class;");
	jobject type = (*env)->CallObjectMethod(env, field, getType);
	jclass classClass = (*env)->GetObjectClass(env, type);
	jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
	jstring name = (jstring) (*env)->CallObjectMethod(env, type, getName);
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(buf, size, "%s", s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	return buf;
}

static int is_static(JNIEnv *env, jobject field)
{
	jclass fieldClass = (*env)->GetObjectClass(env, field);
	jmethodID getModifiers = (*env)->GetMethodID(env, fieldClass, "getModifiers", "()I");
	return ((*env)->CallIntMethod(env, field, getModifiers) & 0x0008) != 0;
}

static void field_name(JNIEnv *env, jobject field, char *buf, size_t size)
{
	jclass fieldClass = (*env)->GetObjectClass(env, field);
	jmethodID getName = (*env)->GetMethodID(env, fieldClass, "getName", "()Ljava/lang/String;");
	jstring name = (jstring) (*env)->CallObjectMethod(env, field, getName);
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(buf, size, "%s", s);
	(*env)->ReleaseStringUTFChars(env, name, s);
}

/* the request's command, deviceType and the public fields its subclass declares */
static int encode_request(JNIEnv *env, jobject request, char *out)
{
	jclass base = (*env)->FindClass(env, "com/quaroren/zima/util/protocol/CommandRequest");
	jclass cls = (*env)->GetObjectClass(env, request);
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getFields = (*env)->GetMethodID(env, classClass, "getFields", "()[Ljava/lang/reflect/Field;");
	jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
	jmethodID getDeclaringClass = (*env)->GetMethodID(env, fieldClass, "getDeclaringClass", "()Ljava/lang/Class;");
	jobjectArray fields = (jobjectArray) (*env)->CallObjectMethod(env, cls, getFields);
	jsize count = (*env)->GetArrayLength(env, fields);
	int pos = 0;
	char value[64];
	char name[64];
	char type[64];

	snprintf(value, sizeof value, "%d", (*env)->GetByteField(env, request, (*env)->GetFieldID(env, base, "command", "B")));
	pos = put_pair(out, pos, "command", value);
	snprintf(value, sizeof value, "%d", (*env)->GetByteField(env, request, (*env)->GetFieldID(env, base, "deviceType", "B")));
	pos = put_pair(out, pos, "deviceType", value);

	for (jsize i = 0; i < count && pos >= 0; i++) {
		jobject field = (*env)->GetObjectArrayElement(env, fields, i);
		jobject owner = (*env)->CallObjectMethod(env, field, getDeclaringClass);
		if (is_static(env, field) || (*env)->IsSameObject(env, owner, base)) {
			(*env)->DeleteLocalRef(env, owner);
			(*env)->DeleteLocalRef(env, field);
			continue;
		}
		jfieldID id = (*env)->FromReflectedField(env, field);
		field_name(env, field, name, sizeof name);
		type_name(env, field, type, sizeof type);
		if (strcmp(type, "java.lang.String") == 0) {
			jstring str = (jstring) (*env)->GetObjectField(env, request, id);
			if (str != NULL) {
				const char *s = (*env)->GetStringUTFChars(env, str, NULL);
				pos = put_pair(out, pos, name, s);
				(*env)->ReleaseStringUTFChars(env, str, s);
				(*env)->DeleteLocalRef(env, str);
			}
		} else {
			if (strcmp(type, "byte") == 0) {
				snprintf(value, sizeof value, "%d", (*env)->GetByteField(env, request, id));
			} else if (strcmp(type, "short") == 0) {
				snprintf(value, sizeof value, "%d", (*env)->GetShortField(env, request, id));
			} else if (strcmp(type, "int") == 0) {
				snprintf(value, sizeof value, "%d", (*env)->GetIntField(env, request, id));
			} else if (strcmp(type, "long") == 0) {
				snprintf(value, sizeof value, "%lld", (long long) (*env)->GetLongField(env, request, id));
			} else if (strcmp(type, "boolean") == 0) {
				snprintf(value, sizeof value, "%d", (*env)->GetBooleanField(env, request, id) ? 1 : 0);
			} else {
				value[0] = 0;
			}
			if (value[0]) {
				pos = put_pair(out, pos, name, value);
			}
		}
		(*env)->DeleteLocalRef(env, owner);
		(*env)->DeleteLocalRef(env, field);
	}
	return pos;
}

static void unescape(char *s)
{
	char *w = s;
	for (char *r = s; *r; r++) {
		if (*r == '%' && r[1] && r[2]) {
			char hex[3] = { r[1], r[2], 0 };
			*w++ = (char) strtol(hex, NULL, 16);
			r += 2;
		} else {
			*w++ = *r;
		}
	}
	*w = 0;
}

/* sets the public field "name" of result from text; unknown names are skipped */
static void set_field(JNIEnv *env, jobject result, const char *name, const char *text)
{
	jclass cls = (*env)->GetObjectClass(env, result);
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getField = (*env)->GetMethodID(env, classClass, "getField", "(Ljava/lang/String;)Ljava/lang/reflect/Field;");
	jstring jname = (*env)->NewStringUTF(env, name);
	jobject field = (*env)->CallObjectMethod(env, cls, getField, jname);
	char type[64];
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return;
	}
	if (is_static(env, field)) {
		return;
	}
	jfieldID id = (*env)->FromReflectedField(env, field);
	type_name(env, field, type, sizeof type);
	if (strcmp(type, "java.lang.String") == 0) {
		jstring str = (*env)->NewStringUTF(env, text);
		(*env)->SetObjectField(env, result, id, str);
		(*env)->DeleteLocalRef(env, str);
	} else if (strcmp(type, "byte") == 0) {
		(*env)->SetByteField(env, result, id, (jbyte) strtol(text, NULL, 10));
	} else if (strcmp(type, "short") == 0) {
		(*env)->SetShortField(env, result, id, (jshort) strtol(text, NULL, 10));
	} else if (strcmp(type, "int") == 0) {
		(*env)->SetIntField(env, result, id, (jint) strtol(text, NULL, 10));
	} else if (strcmp(type, "long") == 0) {
		(*env)->SetLongField(env, result, id, (jlong) strtoll(text, NULL, 10));
	} else if (strcmp(type, "boolean") == 0) {
		(*env)->SetBooleanField(env, result, id, strtol(text, NULL, 10) != 0);
	}
	(*env)->DeleteLocalRef(env, jname);
	(*env)->DeleteLocalRef(env, field);
}

static void decode_result(JNIEnv *env, jobject result, char *payload)
{
	char *save = NULL;
	for (char *pair = strtok_r(payload, ";", &save); pair != NULL; pair = strtok_r(NULL, ";", &save)) {
		char *eq = strchr(pair, '=');
		if (eq == NULL) {
			continue;
		}
		*eq = 0;
		unescape(eq + 1);
		set_field(env, result, pair, eq + 1);
	}
}

static jint exchange(JNIEnv *env, jobject request, jobject result)
{
	char payload[REQUEST_MAX + 1];
	unsigned char frame[REQUEST_MAX + 5];
	jclass listenerClass;
	jmethodID writeBuffer, readBuffer;
	jbyteArray buf;
	int len, n, head, sum = 0;

	if (reader == NULL) {
		return 1;
	}
	len = encode_request(env, request, payload);
	if (len < 0) {
		return 4;
	}
	frame[0] = 0xAA;
	if (len <= MAX_PAYLOAD) {
		head = 2;
		frame[1] = (unsigned char) len;
	} else {
		head = 3;
		frame[1] = (unsigned char) (0x80 | (len >> 8));
		frame[2] = (unsigned char) len;
	}
	memcpy(frame + head, payload, len);
	for (int i = 0; i < len; i++) {
		sum += (unsigned char) payload[i];
	}
	frame[len + head] = (unsigned char) (sum >> 8);
	frame[len + head + 1] = (unsigned char) sum;

	listenerClass = (*env)->FindClass(env, "com/quaroren/zima/util/driver/CommListener");
	writeBuffer = (*env)->GetMethodID(env, listenerClass, "writeBuffer", "([BII)I");
	readBuffer = (*env)->GetMethodID(env, listenerClass, "readBuffer", "([BII)I");

	buf = (*env)->NewByteArray(env, len + head + 2 > FRAME_MAX ? len + head + 2 : FRAME_MAX);
	(*env)->SetByteArrayRegion(env, buf, 0, len + head + 2, (const jbyte *) frame);
	n = (*env)->CallIntMethod(env, reader, writeBuffer, buf, len + head + 2, WRITE_TIMEOUT);
	if ((*env)->ExceptionCheck(env) || n < len + head + 2) {
		(*env)->ExceptionClear(env);
		return 2;
	}

	memset(frame, 0, sizeof frame);
	(*env)->SetByteArrayRegion(env, buf, 0, FRAME_MAX, (const jbyte *) frame);
	n = (*env)->CallIntMethod(env, reader, readBuffer, buf, FRAME_MAX, READ_TIMEOUT);
	if ((*env)->ExceptionCheck(env) || n < 4) {
		(*env)->ExceptionClear(env);
		return 3;
	}
	(*env)->GetByteArrayRegion(env, buf, 0, FRAME_MAX, (jbyte *) frame);
	len = frame[1];
	if (frame[0] != 0xAA || len > MAX_PAYLOAD || n < len + 4) {
		return 3;
	}
	memcpy(payload, frame + 2, len);
	payload[len] = 0;
	decode_result(env, result, payload);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaroren_zima_util_CommUtils_procOneComm(JNIEnv *env, jobject self,
		jobject request, jobject result)
{
	jint ret;
	if ((*env)->PushLocalFrame(env, 64) != 0) {
		return 2;
	}
	pthread_mutex_lock(&lock);
	ret = exchange(env, request, result);
	pthread_mutex_unlock(&lock);
	(*env)->PopLocalFrame(env, NULL);
	return ret;
}
