/*
 * Stand-in for the native HID library WNUsbHidHelper (WNUsbHidHelper_x64 on
 * amd64) and for the HID devices behind it. It is not the real library and
 * drives no hardware: the devices live in this library's memory for as long as
 * the JVM runs.
 *
 * The devices, found by usage, usage page 0xFF45 and instance: three displays
 * (usage 0x2400, serials "D-1" and "D-2", the third without a serial string)
 * and a hand-held scanner (usage 0x4B00, serial "S-1"), all of vendor 0x1234.
 * Each echoes the reports written to it as input and keeps the feature report
 * set by the console's F command.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RET_TIMEOUT (-1)
#define RET_ERR_RW (-2)
#define RET_DISCONNECTED (-10)

#define CLAIMED_NO 0
#define CLAIMED_YES 1
#define CLAIMED_YES_OTHERWISE 2

#define USAGE_PAGE 0xFF45
#define REPORT_LENGTH 64
#define FEATURE_MARK 123456
#define FEATURE_SET 123456
#define FEATURE_GET 654321

struct device {
	int usage, instance, vendor, product;
	const char *strings[3];
	jint holder;            /* handle of the object holding it open, 0 if none */
	unsigned char *input;
	size_t inputLength;
	unsigned char feature[REPORT_LENGTH];
	jint featureLength;
};

static struct device devices[] = {
	{ 0x2400, 0, 0x1234, 0x2400, { "Stand-in", "Display stand-in", "D-1" } },
	{ 0x2400, 1, 0x1234, 0x2400, { "Stand-in", "Display stand-in", "D-2" } },
	{ 0x2400, 2, 0x1234, 0x2400, { "Stand-in", "Display stand-in", NULL } },
	{ 0x4B00, 0, 0x1234, 0x4b00, { "Stand-in", "Scanner stand-in", "S-1" } },
};
#define DEVICES ((int) (sizeof devices / sizeof devices[0]))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jint lastHandle;

static jfieldID field(JNIEnv *env, const char *name)
{
	jclass cls = (*env)->FindClass(env, "com/wn/retail/jpos113base/usb/HIDUSBUsbDriverAccess");
	return (*env)->GetFieldID(env, cls, name, "I");
}

static jint getField(JNIEnv *env, jobject self, const char *name)
{
	return (*env)->GetIntField(env, self, field(env, name));
}

static void setField(JNIEnv *env, jobject self, const char *name, jint value)
{
	(*env)->SetIntField(env, self, field(env, name), value);
}

/* The device named by the object's usage, usage page and instance, or NULL. */
static struct device *namedDevice(JNIEnv *env, jobject self)
{
	int i;
	if (getField(env, self, "usagePage") != USAGE_PAGE)
		return NULL;
	for (i = 0; i < DEVICES; ++i)
		if (devices[i].usage == getField(env, self, "usageNumber")
				&& devices[i].instance == getField(env, self, "instanceNumber"))
			return &devices[i];
	return NULL;
}

/* The device this object holds open, or NULL; called with the lock held. */
static struct device *heldDevice(JNIEnv *env, jobject self)
{
	jint handle = getField(env, self, "nativeData");
	int i;
	for (i = 0; handle != 0 && i < DEVICES; ++i)
		if (devices[i].holder == handle)
			return &devices[i];
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_HIDUSBUsbDriverAccess_open(JNIEnv *env, jobject self)
{
	struct device *d = namedDevice(env, self), *held;
	if (d == NULL)
		return RET_DISCONNECTED;
	pthread_mutex_lock(&lock);
	held = heldDevice(env, self);
	if (d->holder != 0 && d != held) {
		pthread_mutex_unlock(&lock);
		return RET_ERR_RW;
	}
	if (held)
		held->holder = 0;
	d->holder = ++lastHandle;
	setField(env, self, "nativeData", d->holder);
	pthread_mutex_unlock(&lock);
	setField(env, self, "usbVendorID", d->vendor);
	setField(env, self, "usbProductID", d->product);
	setField(env, self, "usbBcdValue", 0x0100);
	setField(env, self, "inLength", REPORT_LENGTH);
	setField(env, self, "outLength", REPORT_LENGTH);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_HIDUSBUsbDriverAccess_close(JNIEnv *env, jobject self)
{
	struct device *d;
	pthread_mutex_lock(&lock);
	if ((d = heldDevice(env, self)) != NULL)
		d->holder = 0;
	pthread_mutex_unlock(&lock);
	setField(env, self, "nativeData", 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_HIDUSBUsbDriverAccess_isClaimed(JNIEnv *env, jobject self)
{
	struct device *d = namedDevice(env, self);
	jint ret = CLAIMED_NO;
	pthread_mutex_lock(&lock);
	if (d && d->holder != 0)
		ret = d == heldDevice(env, self) ? CLAIMED_YES : CLAIMED_YES_OTHERWISE;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_wn_retail_jpos113base_usb_HIDUSBUsbDriverAccess_getStringDescriptor(JNIEnv *env, jobject self, jint n, jint langID)
{
	struct device *d;
	jstring ret = NULL;
	pthread_mutex_lock(&lock);
	d = heldDevice(env, self);
	if (d && n >= 1 && n <= 3 && d->strings[n - 1])
		ret = (*env)->NewStringUTF(env, d->strings[n - 1]);
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_HIDUSBUsbDriverAccess_write(JNIEnv *env, jobject self, jbyteArray buff, jint len, jint timeout)
{
	struct device *d;
	jint count = (*env)->GetArrayLength(env, buff);
	pthread_mutex_lock(&lock);
	if ((d = heldDevice(env, self)) == NULL) {
		pthread_mutex_unlock(&lock);
		return RET_ERR_RW;
	}
	if (len < count)
		count = len;
	if (count > 0) {
		d->input = realloc(d->input, d->inputLength + count);
		(*env)->GetByteArrayRegion(env, buff, 0, count, (jbyte *) d->input + d->inputLength);
		d->inputLength += count;
	}
	pthread_mutex_unlock(&lock);
	return len;
}

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113base_usb_HIDUSBUsbDriverAccess_read(JNIEnv *env, jobject self, jbyteArray buff, jint len, jint timeout)
{
	struct timespec step = { 0, 10000000 };
	struct device *d;
	jint waited = 0, count, size = (*env)->GetArrayLength(env, buff);

	for (;;) {
		pthread_mutex_lock(&lock);
		if ((d = heldDevice(env, self)) == NULL) {
			pthread_mutex_unlock(&lock);
			return RET_ERR_RW;
		}
		if (len >= FEATURE_MARK && (timeout == FEATURE_SET || timeout == FEATURE_GET)) {
			jint n = len - FEATURE_MARK;
			count = n < size ? n : size;
			if (count > REPORT_LENGTH)
				count = REPORT_LENGTH;
			if (timeout == FEATURE_SET) {
				(*env)->GetByteArrayRegion(env, buff, 0, count, (jbyte *) d->feature);
				d->featureLength = count;
			} else
				(*env)->SetByteArrayRegion(env, buff, 0, count < d->featureLength ? count : d->featureLength, (jbyte *) d->feature);
			pthread_mutex_unlock(&lock);
			return n;
		}
		if (d->inputLength > 0) {
			count = len < size ? len : size;
			if ((size_t) count > d->inputLength)
				count = (jint) d->inputLength;
			(*env)->SetByteArrayRegion(env, buff, 0, count, (jbyte *) d->input);
			memmove(d->input, d->input + count, d->inputLength - count);
			d->inputLength -= count;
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
