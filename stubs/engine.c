/*
 * Stand-in for the game's native engine (a host that can't be had here): only the two native
 * calls SoundFragment makes into it. It keeps the registered SoundFragment as the engine does,
 * and publishes what it was told as Java system properties so that tests and the example can
 * read them:
 *   engine.sound_object  identity hash code of the registered SoundFragment
 *   engine.movie_end     how many times a movie was reported as ended
 * It prints to stderr only: stdout belongs to the test runner.
 */
#include <jni.h>
#include <stdio.h>

static jobject sound_object;
static int movie_end_count;

static void publish(JNIEnv *env, const char *key, jint value)
{
	char text[16];
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID set_property = (*env)->GetStaticMethodID(env, system, "setProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");

	snprintf(text, sizeof text, "%d", (int)value);
	(*env)->CallStaticObjectMethod(env, system, set_property,
		(*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL
Java_jp_daldabex_sound_SoundFragment_SetSoundActivityJavaObject(JNIEnv *env, jobject thiz)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID identity = (*env)->GetStaticMethodID(env, system, "identityHashCode",
		"(Ljava/lang/Object;)I");

	if (sound_object != NULL)
		(*env)->DeleteGlobalRef(env, sound_object);
	sound_object = (*env)->NewGlobalRef(env, thiz);
	publish(env, "engine.sound_object",
		(*env)->CallStaticIntMethod(env, system, identity, sound_object));
}

JNIEXPORT void JNICALL
Java_jp_daldabex_sound_SoundFragment_PlayMovieEnd(JNIEnv *env, jobject thiz)
{
	(void)thiz;
	movie_end_count++;
	fprintf(stderr, "engine: movie ended (%d)\n", movie_end_count);
	publish(env, "engine.movie_end", movie_end_count);
}
