/* Stand-in for the state shared by libSMARTWhiteboardLite.so and libFendeVioProtocol.so (the native
 * whiteboard engine and protocol library behind the JNI bridges). Both libraries include this header, so a
 * handle made by one is read by the other; a handle is a pointer to a reference-counted object whose
 * children keep their parent alive, so handles may be freed in any order. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define H(h) ((void *) (intptr_t) (h))
#define J(p) ((jlong) (intptr_t) (p))

typedef struct obj obj;
struct obj { pthread_mutex_t m; int refs; obj *parent; void (*fin)(JNIEnv *, obj *); };

static void retain(obj *o) { pthread_mutex_lock(&o->m); o->refs++; pthread_mutex_unlock(&o->m); }

static void *make(size_t size, obj *parent, void (*fin)(JNIEnv *, obj *)) {
	obj *o = calloc(1, size);
	pthread_mutex_init(&o->m, NULL);
	o->refs = 1; o->parent = parent; o->fin = fin;
	if (parent) retain(parent);
	return o;
}

static void release(JNIEnv *env, obj *o) {
	if (!o) return;
	pthread_mutex_lock(&o->m);
	int left = --o->refs;
	pthread_mutex_unlock(&o->m);
	if (left) return;
	obj *parent = o->parent;
	if (o->fin) o->fin(env, o);
	pthread_mutex_destroy(&o->m);
	free(o);
	release(env, parent);
}

#define LOCK(o) pthread_mutex_lock(&((obj *) (o))->m)
#define UNLOCK(o) pthread_mutex_unlock(&((obj *) (o))->m)

/* Bytes; a stroke is kept as the wire bytes of its messages, STROKE_BEGIN to STROKE_END. */
typedef struct { int len, cap; unsigned char *b; } buf;
typedef struct { int n, cap; buf *v; } list;

static void put(buf *d, const void *s, int n) {
	if (d->len + n > d->cap) { d->cap = (d->len + n) * 2 + 64; d->b = realloc(d->b, d->cap); }
	memcpy(d->b + d->len, s, n);
	d->len += n;
}

static void push(list *l, const void *s, int n) {
	if (l->n == l->cap) { l->cap = l->cap * 2 + 8; l->v = realloc(l->v, l->cap * sizeof(buf)); }
	memset(&l->v[l->n], 0, sizeof(buf));
	put(&l->v[l->n++], s, n);
}

static void empty(list *l) { for (int i = 0; i < l->n; i++) free(l->v[i].b); l->n = 0; }
static void copy(list *d, const list *s) { for (int i = 0; i < s->n; i++) push(d, s->v[i].b, s->v[i].len); }
static void fin_free(list *l) { empty(l); free(l->v); }

/* A stroke list (StrokeTrajectoryList, ConstStrokeTrajectoryList, stroke keyframe). */
typedef struct { obj o; list l; } strokes;
static void strokes_fin(JNIEnv *env, obj *o) { fin_free(&((strokes *) o)->l); }
static strokes *strokes_of(const list *l) { strokes *s = make(sizeof(strokes), NULL, strokes_fin); copy(&s->l, l); return s; }

/* A message stream: bytes read once through MessageStreamBridge.read. */
typedef struct { obj o; buf b; int pos; } stream;
static void stream_fin(JNIEnv *env, obj *o) { free(((stream *) o)->b.b); }

/* Protocol factory: ink received from the board waiting for the engine, and local ink waiting to be sent.
 * Its input sinks and sources are plain children. */
typedef struct { obj o; buf remote; buf local; } factory;
static void factory_fin(JNIEnv *env, obj *o) { free(((factory *) o)->remote.b); free(((factory *) o)->local.b); }

/* A finished local stroke in board units (0.1 mm): object kind 1-5 for a pen, 0 for the eraser. */
typedef struct { int kind, size, n, cap; int *xy; } lstroke;

/* Whiteboard: its ink store, the remote strokes still open by contact number, and the local strokes. */
typedef struct {
	obj o;
	list ink;
	buf open[256];
	lstroke *done; int ndone, capdone, converted;
	int capture, contact;
	float pointDistance;
} whiteboard;

static void lstrokes_drop(whiteboard *w, int n) {
	for (int i = 0; i < n; i++) free(w->done[i].xy);
	memmove(w->done, w->done + n, (w->ndone - n) * sizeof(lstroke));
	w->ndone -= n; w->converted -= n < w->converted ? n : w->converted;
}

static void whiteboard_clear(whiteboard *w) {
	LOCK(w);
	empty(&w->ink);
	for (int i = 0; i < 256; i++) w->open[i].len = 0;
	lstrokes_drop(w, w->ndone);
	UNLOCK(w);
}

static void whiteboard_fin(JNIEnv *env, obj *o) {
	whiteboard *w = (whiteboard *) o;
	fin_free(&w->ink);
	for (int i = 0; i < 256; i++) free(w->open[i].b);
	lstrokes_drop(w, w->ndone);
	free(w->done);
}

/* The ink service (RemoteInkService) of a whiteboard, with the clock its local strokes are stamped by. */
typedef struct { obj o; jobject clock; } service;
static void service_fin(JNIEnv *env, obj *o) { if (((service *) o)->clock) (*env)->DeleteGlobalRef(env, ((service *) o)->clock); }

static whiteboard *board_of_service_child(jlong h) { return (whiteboard *) ((obj *) H(h))->parent->parent; }

/* Reads a java.io.InputStream to its end. Returns 0, or -1 with a Java exception pending. */
static int slurp(JNIEnv *env, jobject in, buf *d) {
	jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "read", "()I");
	for (;;) {
		jint c = (*env)->CallIntMethod(env, in, read);
		if ((*env)->ExceptionCheck(env)) return -1;
		if (c < 0) return 0;
		unsigned char u = (unsigned char) c;
		put(d, &u, 1);
	}
}

static jobject rectf(JNIEnv *env, float l, float t, float r, float b) {
	jclass c = (*env)->FindClass(env, "android/graphics/RectF");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(FFFF)V"), l, t, r, b);
}
