/* jni_image_processor: the app's native image processing (selection modes and filters). */
#include <jni.h>
