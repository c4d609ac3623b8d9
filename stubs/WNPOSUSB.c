/*
 * Stand-in for the native USB library WNPOSUSB (WNPOSUSB_x64 on amd64) and for
 * the USB device behind it, a DFUX device at node 16. It is not the real
 * library and drives no hardware: the device lives in this library's memory
 * for as long as the JVM runs.
 *
 * The device: runtime identity 0x1234:0x5678, download identity 0x1234:0x5679,
 * interface 0, bcdDevice 0x0100. It echoes bulk data, answers GET_DESCRIPTOR,
 * the DFU requests DETACH, DNLOAD, GETSTATUS and CLRSTATUS, the DFUX requests
 * RESET and GETMODHDR and the console's reset request; every other request
 * stalls. An image downloaded with a "$MOD$ " header becomes a loaded module.
 * The licence check always answers false.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <time.h>

#define RET_TIMEOUT (-1)
#define RET_ERR_RW (-2)
#define RET_CLAIMED (-5)
#define RET_DISCONNECTED (-10)

#define DEVICE_NODE 16
#define NODES 64
#define MAX_MODULES 32

#define VENDOR_ID 0x1234
#define RUNTIME_PRODUCT_ID 0x5678
#define DOWNLOAD_PRODUCT_ID 0x5679
#define BCD_DEVICE 0x0100

#define STATUS_OK 0x00
#define STATUS_ERROR_FILE 0x02
#define STATE_APP_IDLE 0x00
#define STATE_DFU_IDLE 0x02
#define STATE_DFU_DNLOAD_IDLE 0x05
#define STATE_DFU_MANIFEST_SYNC 0x06
#define STATE_DFU_MANIFEST_WAIT_RESET 0x08
#define STATE_DFU_ERROR 0x0A

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *staticStrings[NODES];
static jint holder;     /* handle holding the device open, 0 if none */
static jint lastHandle;

static int downloadMode;
static unsigned char dfuStatus = STATUS_OK, dfuState = STATE_APP_IDLE;
static unsigned char *image;
static size_t imageLength;
static char *modules[MAX_MODULES];
static int moduleCount;
static unsigned char *echo;
static size_t echoLength;

static const char *strings[] = { "Stand-in", "DFUX device stand-in", "0001" };

static jint getField(JNIEnv *env, jobject self, const char *name)
{
	return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

static void setField(JNIEnv *env, jobject self, const char *name, jint value)
{
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"), value);
}

/* Whether this object holds the device open; called with the lock held. */
static int isOpen(JNIEnv *env, jobject self)
{
	jint handle = getField(env, self, "nativeData");
	return handle != 0 && handle == holder;
}

static jint productId(void)
{
	return downloadMode ? DOWNLOAD_PRODUCT_ID : RUNTIME_PRODUCT_ID;
}

static void append(unsigned char **buffer, size_t *length, const unsigned char *bytes, size_t count)
{
	*buffer = realloc(*buffer, *length + count + 1);
	memcpy(*buffer + *length, bytes, count);
	*length += count;
}

/* The device comes back in runtime mode, its download state cleared. */
static void resetDevice(void)
{
	downloadMode = 0;
	dfuStatus = STATUS_OK;
	dfuState = STATE_APP_IDLE;
	imageLength = 0;
}

/* Takes the received image: its "$MOD$ " header becomes a loaded module. */
static void manifest(void)
{
	size_t i, end, nameStart;
	int spaces = 0, m;
	char *header;

	for (i = 0; i + 6 <= imageLength; ++i)
		if (memcmp(image + i, "$MOD$ ", 6) == 0)
			break;
	if (i + 6 > imageLength) {
		dfuStatus = STATUS_ERROR_FILE;
		dfuState = STATE_DFU_ERROR;
		return;
	}
	for (end = i + 6; end < imageLength && image[end] >= 0x20; ++end)
		;
	header = malloc(end - i + 1);
	memcpy(header, image + i, end - i);
	header[end - i] = 0;
	/* the module name is the text after the date and the version */
	for (nameStart = 6; header[nameStart] && spaces < 2; ++nameStart)
		if (header[nameStart] == ' ')
			++spaces;
	for (m = 0; m < moduleCount; ++m) {
		const char *name = modules[m] + 6;
		int s = 0;
		while (*name && s < 2)
			if (*name++ == ' ')
				++s;
		if (strcmp(name, header + nameStart) == 0)
			break;
	}
	if (m < moduleCount)
		free(modules[m]);
	else if (moduleCount < MAX_MODULES)
		++moduleCount;
	else
		--m;
	modules[m] = header;
	dfuStatus = STATUS_OK;
	dfuState = STATE_DFU_MANIFEST_WAIT_RESET;
}

static void putString(unsigned char **reply, size_t *length, const char *text)
{
	unsigned char head[2] = { (unsigned char) (2 + 2 * strlen(text)), 3 };
	append(reply, length, head, 2);
	for (; *text; ++text) {
		unsigned char unit[2] = { (unsigned char) *text, 0 };
		append(reply, length, unit, 2);
	}
}

/*
 * Hands a control request to the device. Returns the number of bytes moved,
 * or RET_ERR_RW where the device stalls; called with the lock held.
 */
static jint request(JNIEnv *env, jint type, jint req, jint wValue, jint wLength, jbyteArray data)
{
	unsigned char *reply = NULL;
	size_t replyLength = 0;
	jint dataLength = data ? (*env)->GetArrayLength(env, data) : 0;
	jint ret;

	if (type == 0x80 && req == 6) {                 /* GET_DESCRIPTOR */
		if (wValue == 0x0100) {
			unsigned char d[18] = { 18, 1, 0x00, 0x02, 0, 0, 0, 64,
				VENDOR_ID & 0xFF, VENDOR_ID >> 8, productId() & 0xFF, productId() >> 8,
				BCD_DEVICE & 0xFF, BCD_DEVICE >> 8, 1, 2, 3, 1 };
			append(&reply, &replyLength, d, sizeof d);
		} else if (wValue == 0x0300) {
			unsigned char d[4] = { 4, 3, 0x09, 0x04 };
			append(&reply, &replyLength, d, sizeof d);
		} else if (wValue >= 0x0301 && wValue <= 0x0303) {
			putString(&reply, &replyLength, strings[wValue - 0x0301]);
		} else
			return RET_ERR_RW;
	} else if ((type == 0xAA01 && req == 0x55AE) || (type == 0x41 && req == 3)) {   /* reset, DFUX_RESET */
		resetDevice();
		return 0;
	} else if (type == 0x21 && req == 0 && !downloadMode) {                   /* DFU_DETACH */
		downloadMode = 1;
		dfuStatus = STATUS_OK;
		dfuState = STATE_DFU_IDLE;
		return 0;
	} else if (type == 0x21 && req == 1 && downloadMode) {                    /* DFU_DNLOAD */
		if (wLength > 0 && wLength <= dataLength) {
			jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
			append(&image, &imageLength, (unsigned char *) bytes, wLength);
			(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
			dfuState = STATE_DFU_DNLOAD_IDLE;
			return wLength;
		}
		if (wLength == 0 && dfuState == STATE_DFU_DNLOAD_IDLE) {
			dfuState = STATE_DFU_MANIFEST_SYNC;
			return 0;
		}
		return RET_ERR_RW;
	} else if (type == 0xA1 && req == 3) {                                    /* DFU_GETSTATUS */
		unsigned char d[6] = { STATUS_OK, 0, 0, 0, STATE_APP_IDLE, 0 };
		if (downloadMode) {
			if (dfuState == STATE_DFU_MANIFEST_SYNC)
				manifest();
			d[0] = dfuStatus;
			d[4] = dfuState;
		}
		append(&reply, &replyLength, d, sizeof d);
	} else if (type == 0x21 && req == 4) {                                    /* DFU_CLRSTATUS */
		dfuStatus = STATUS_OK;
		dfuState = STATE_DFU_IDLE;
		return 0;
	} else if (type == 0xC1 && req == 0) {                                    /* DFU_GETMODHDR */
		unsigned char total[2] = { 0, 0 };
		int m;
		append(&reply, &replyLength, total, 2);
		for (m = 0; m < moduleCount; ++m)
			append(&reply, &replyLength, (unsigned char *) modules[m], strlen(modules[m]) + 1);
		reply[0] = replyLength & 0xFF;
		reply[1] = (replyLength >> 8) & 0xFF;
	} else
		return RET_ERR_RW;

	ret = (jint) replyLength;
	if (ret > wLength)
		ret = wLength;
	if (ret > dataLength)
		ret = dataLength;
	if (ret > 0)
		(*env)->SetByteArrayRegion(env, data, 0, ret, (jbyte *) reply);
	free(reply);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_NgetIsLicensePresent(JNIEnv *env, jclass cls, jint licenseType)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_Nopen(JNIEnv *env, jobject self)
{
	jint ret = 0;
	if (getField(env, self, "nodeNumber") != DEVICE_NODE)
		return RET_DISCONNECTED;
	pthread_mutex_lock(&lock);
	if (holder != 0)
		ret = RET_CLAIMED;
	else {
		holder = ++lastHandle;
		setField(env, self, "nativeData", holder);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_Nclose(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (isOpen(env, self))
		holder = 0;
	pthread_mutex_unlock(&lock);
	setField(env, self, "nativeData", 0);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_getUSBData(JNIEnv *env, jobject self)
{
	char text[64];
	pthread_mutex_lock(&lock);
	if (!isOpen(env, self)) {
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	snprintf(text, sizeof text, "0x%04x 0x%04x %04x %d", VENDOR_ID, productId(), BCD_DEVICE, 0);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_getStaticString(JNIEnv *env, jclass cls, jint nn)
{
	jstring ret = NULL;
	pthread_mutex_lock(&lock);
	if (nn >= 0 && nn < NODES && staticStrings[nn])
		ret = (*env)->NewStringUTF(env, staticStrings[nn]);
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_setStaticString(JNIEnv *env, jclass cls, jint nn, jstring val)
{
	const char *text;
	if (nn < 0 || nn >= NODES)
		return RET_ERR_RW;
	pthread_mutex_lock(&lock);
	free(staticStrings[nn]);
	staticStrings[nn] = NULL;
	if (val) {
		text = (*env)->GetStringUTFChars(env, val, NULL);
		staticStrings[nn] = strdup(text);
		(*env)->ReleaseStringUTFChars(env, val, text);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_write(JNIEnv *env, jobject self, jbyteArray data, jint n, jint timeout)
{
	jbyte *bytes;
	jint count = (*env)->GetArrayLength(env, data);
	pthread_mutex_lock(&lock);
	if (!isOpen(env, self)) {
		pthread_mutex_unlock(&lock);
		return RET_ERR_RW;
	}
	if (n < count)
		count = n;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	append(&echo, &echoLength, (unsigned char *) bytes, count);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_read(JNIEnv *env, jobject self, jbyteArray data, jint n, jint timeout)
{
	struct timespec step = { 0, 10000000 };
	jint waited = 0, count;
	for (;;) {
		pthread_mutex_lock(&lock);
		if (!isOpen(env, self)) {
			pthread_mutex_unlock(&lock);
			return RET_ERR_RW;
		}
		if (echoLength > 0) {
			count = (*env)->GetArrayLength(env, data);
			if (n < count)
				count = n;
			if ((size_t) count > echoLength)
				count = (jint) echoLength;
			(*env)->SetByteArrayRegion(env, data, 0, count, (jbyte *) echo);
			memmove(echo, echo + count, echoLength - count);
			echoLength -= count;
			pthread_mutex_unlock(&lock);
			return count;
		}
		pthread_mutex_unlock(&lock);
		if (waited >= timeout)
			return RET_TIMEOUT;
		nanosleep(&step, NULL);
		waited += 10;
	}
}

static jint genericRequest(JNIEnv *env, jobject self, jint type, jint req, jint wValue, jint wLength, jbyteArray data)
{
	jint ret = RET_ERR_RW;
	pthread_mutex_lock(&lock);
	if (isOpen(env, self))
		ret = request(env, type, req, wValue, wLength, data);
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_usbGenericReceiveRequest(JNIEnv *env, jobject self,
		jint bmRequestType, jint bRequest, jint wValue, jint wIndex, jint wLength, jint timeout, jbyteArray data)
{
	return genericRequest(env, self, bmRequestType, bRequest, wValue, wLength, data);
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_WNPOSUSB_usbGenericSendRequest(JNIEnv *env, jobject self,
		jint bmRequestType, jint bRequest, jint wValue, jint wIndex, jint wLength, jint timeout, jbyteArray data)
{
	return genericRequest(env, self, bmRequestType, bRequest, wValue, wLength, data);
}
