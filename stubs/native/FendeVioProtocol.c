/* Stand-in for libFendeVioProtocol.so, the native protocol library behind com.norletor.kappprotocol.core:
 * the input sinks and sources that carry ink bytes between the board link and the whiteboard engine,
 * message streams, and the snapshot codec (strokes in, strokes out, byte for byte). */
#include "kappstub.h"

#define FV(cls, name) Java_com_norletor_kappprotocol_core_##cls##_##name

static jlong child(jlong parent) { return J(make(sizeof(obj), H(parent), NULL)); }
static factory *factory_of(jlong h) { return (factory *) ((obj *) H(h))->parent; }

static jlong new_stream(const unsigned char *b, int len) {
	stream *s = make(sizeof(stream), NULL, stream_fin);
	put(&s->b, b, len);
	return J(s);
}

JNIEXPORT jlong JNICALL FV(FactoryBridge, createNativeHandle)(JNIEnv *env, jclass c) { return J(make(sizeof(factory), NULL, factory_fin)); }
JNIEXPORT void JNICALL FV(FactoryBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

JNIEXPORT jlong JNICALL FV(LocalInputSinkBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong f) { return child(f); }
JNIEXPORT jlong JNICALL FV(LocalInputSinkBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); return 0; }

JNIEXPORT jlong JNICALL FV(LocalInputSourceBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong f) { return child(f); }
JNIEXPORT jlong JNICALL FV(LocalInputSourceBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); return 0; }

JNIEXPORT jboolean JNICALL FV(LocalInputSourceBridge, hasMoreLocalInputs)(JNIEnv *env, jclass c, jlong h) {
	factory *f = factory_of(h);
	LOCK(f); jboolean more = f->local.len > 0; UNLOCK(f);
	return more;
}

JNIEXPORT jlong JNICALL FV(LocalInputSourceBridge, getLocalInputs)(JNIEnv *env, jclass c, jlong h) {
	factory *f = factory_of(h);
	LOCK(f);
	jlong s = new_stream(f->local.b, f->local.len);
	f->local.len = 0;
	UNLOCK(f);
	return s;
}

JNIEXPORT void JNICALL FV(LocalInputSourceBridge, clear)(JNIEnv *env, jclass c, jlong h) {
	factory *f = factory_of(h);
	LOCK(f); f->local.len = 0; UNLOCK(f);
}

JNIEXPORT jlong JNICALL FV(RemoteInputSinkBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong f) { return child(f); }
JNIEXPORT jlong JNICALL FV(RemoteInputSinkBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); return 0; }
JNIEXPORT void JNICALL FV(RemoteInputSinkBridge, beginHandleMessageStream)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL FV(RemoteInputSinkBridge, endHandleMessageStream)(JNIEnv *env, jclass c, jlong h) {}

JNIEXPORT void JNICALL FV(RemoteInputSinkBridge, handleMessageStream)(JNIEnv *env, jclass c, jlong h, jobject in) {
	buf b = {0};
	if (slurp(env, in, &b) == 0) {
		factory *f = factory_of(h);
		LOCK(f); put(&f->remote, b.b, b.len); UNLOCK(f);
	}
	free(b.b);
}

JNIEXPORT jlong JNICALL FV(RemoteInputSourceBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong f) { return child(f); }
JNIEXPORT jlong JNICALL FV(RemoteInputSourceBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); return 0; }

JNIEXPORT jboolean JNICALL FV(RemoteInputSourceBridge, hasMoreStrokeInputs)(JNIEnv *env, jclass c, jlong h) {
	factory *f = factory_of(h);
	LOCK(f); jboolean more = f->remote.len > 0; UNLOCK(f);
	return more;
}

JNIEXPORT void JNICALL FV(RemoteInputSourceBridge, clear)(JNIEnv *env, jclass c, jlong h) {
	factory *f = factory_of(h);
	LOCK(f); f->remote.len = 0; UNLOCK(f);
}

JNIEXPORT jint JNICALL FV(MessageStreamBridge, read)(JNIEnv *env, jclass c, jlong h) {
	stream *s = H(h);
	LOCK(s); jint r = s->pos < s->b.len ? s->b.b[s->pos++] : -1; UNLOCK(s);
	return r;
}
JNIEXPORT void JNICALL FV(MessageStreamBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

/* Snapshot codec: the loader gathers each begin/load.../end run into one stroke. */
typedef struct { obj o; buf cur; list done; } loader;
static void loader_fin(JNIEnv *env, obj *o) { free(((loader *) o)->cur.b); fin_free(&((loader *) o)->done); }

JNIEXPORT jlong JNICALL FV(SnapshotFactoryBridge, createNativeHandle)(JNIEnv *env, jclass c) { return J(make(sizeof(obj), NULL, NULL)); }
JNIEXPORT void JNICALL FV(SnapshotFactoryBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

JNIEXPORT jlong JNICALL FV(SnapshotLoaderBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong sf) { return J(make(sizeof(loader), H(sf), loader_fin)); }
JNIEXPORT void JNICALL FV(SnapshotLoaderBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

JNIEXPORT void JNICALL FV(SnapshotLoaderBridge, beginLoading)(JNIEnv *env, jclass c, jlong h) {
	loader *l = H(h);
	LOCK(l); l->cur.len = 0; empty(&l->done); UNLOCK(l);
}

JNIEXPORT void JNICALL FV(SnapshotLoaderBridge, load)(JNIEnv *env, jclass c, jlong h, jobject in) {
	buf b = {0};
	if (slurp(env, in, &b) == 0) {
		loader *l = H(h);
		LOCK(l); put(&l->cur, b.b, b.len); UNLOCK(l);
	}
	free(b.b);
}

JNIEXPORT void JNICALL FV(SnapshotLoaderBridge, endLoading)(JNIEnv *env, jclass c, jlong h) {
	loader *l = H(h);
	LOCK(l);
	if (l->cur.len) push(&l->done, l->cur.b, l->cur.len);
	l->cur.len = 0;
	UNLOCK(l);
}

JNIEXPORT jlong JNICALL FV(SnapshotLoaderBridge, enumerateStrokeTrajectory)(JNIEnv *env, jclass c, jlong h) {
	loader *l = H(h);
	LOCK(l); strokes *s = strokes_of(&l->done); UNLOCK(l);
	return J(s);
}

JNIEXPORT jlong JNICALL FV(SnapshotCreatorBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong sf) { return J(make(sizeof(obj), H(sf), NULL)); }
JNIEXPORT void JNICALL FV(SnapshotCreatorBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

JNIEXPORT jlong JNICALL FV(SnapshotCreatorBridge, encodeConstStrokeTrajectoryList)(JNIEnv *env, jclass c, jlong h, jlong list_) {
	strokes *s = H(list_);
	stream *out = make(sizeof(stream), NULL, stream_fin);
	LOCK(s);
	for (int i = 0; i < s->l.n; i++) put(&out->b, s->l.v[i].b, s->l.v[i].len);
	UNLOCK(s);
	return J(out);
}
