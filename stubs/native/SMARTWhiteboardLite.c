/* Stand-in for libSMARTWhiteboardLite.so, the native whiteboard engine behind com.norletor.enw.whiteboardlite
 * and com.norletor.smartgraphictypes: a whiteboard keeps the strokes it is given (the board's, drained from
 * the protocol library, and the ones drawn on the workspace, encoded with the app's own message classes),
 * a workspace keeps the viewport, the touch tool and the status dot, and turns touches into strokes, pans,
 * pinch zooms and taps. Drawing pixels is not its job. */
#include <stdarg.h>
#include "kappstub.h"

#define WB(cls, name) Java_com_norletor_enw_whiteboardlite_##cls##_##name
/* The engine's canvas unit per board unit (0.1 mm): the app fits the board into the canvas at this scale. */
#define CANVAS_PER_BOARD 0.13f
#define SLOP 8.0f
#define MAXL 8

enum { PAN, PEN, ERASER };

/* Plain arithmetic, so the library needs nothing beyond libc. */
static float dist(float x, float y) {
	float q = x * x + y * y, r = q > 1 ? q : 1;
	for (int i = 0; i < 40 && q > 0; i++) r = (r + q / r) / 2;
	return q > 0 ? r : 0;
}
static int rnd(float v) { return (int) (v < 0 ? v - 0.5f : v + 0.5f); }
enum { TAP = 1, DOUBLE_TAP, PAN_ZOOM_START, PAN_ZOOM_END };

typedef struct { int id, tool, moved; float sx, sy, lx, ly; jlong t0; float *pts; int n, cap; } contact;

typedef struct {
	obj o;
	float w, h, vx, vy, zoom, cl, ct, cr, cb, width;
	int interactive, paused, tool, kind, rgb[3];
	jobject tap[MAXL], dtap[MAXL], vp[MAXL], draw[MAXL];
	int ntap, ndtap, nvp, ndraw;
	contact c[10];
	int nc, gesture;
	jlong gt0, tapt;
	float tapx, tapy;
} workspace;

typedef struct { obj o; int rgba[4], visible, radius, margin; } indicator;
typedef struct { int kind, id; float x, y; jlong elapsed; } event;

static void workspace_fin(JNIEnv *env, obj *o) {
	workspace *w = (workspace *) o;
	jobject *all[] = { w->tap, w->dtap, w->vp, w->draw };
	int counts[] = { w->ntap, w->ndtap, w->nvp, w->ndraw };
	for (int k = 0; k < 4; k++) for (int i = 0; i < counts[k]; i++) (*env)->DeleteGlobalRef(env, all[k][i]);
	for (int i = 0; i < w->nc; i++) free(w->c[i].pts);
}

/* ---- whiteboard, settings, stroke history ---- */

JNIEXPORT jlong JNICALL WB(WhiteboardLiteBridge, createNativeHandle)(JNIEnv *env, jclass c) {
	whiteboard *w = make(sizeof(whiteboard), NULL, whiteboard_fin);
	w->pointDistance = 0.3f;
	return J(w);
}
JNIEXPORT jlong JNICALL WB(WhiteboardLiteBridge, getSettings)(JNIEnv *env, jclass c, jlong h) { return J(make(sizeof(obj), H(h), NULL)); }
JNIEXPORT jlong JNICALL WB(WhiteboardLiteBridge, createStrokeHistory)(JNIEnv *env, jclass c, jlong h) { return J(make(sizeof(obj), H(h), NULL)); }
JNIEXPORT void JNICALL WB(WhiteboardLiteBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

static jint apply(JNIEnv *env, jlong h, jstring key, float value) {
	whiteboard *w = (whiteboard *) ((obj *) H(h))->parent;
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	jint result = 0;
	if (!strcmp(k, "TRAJECTORY_POINT_DISTANCE")) { LOCK(w); w->pointDistance = value; UNLOCK(w); }
	else if (strcmp(k, "HIT_TEST_TOLERANCE") && strcmp(k, "ENABLE_STROKE_CURVE_FITTING")) result = 1;
	(*env)->ReleaseStringUTFChars(env, key, k);
	return result;
}
JNIEXPORT jint JNICALL WB(SettingsBridge, applySetting__JLjava_lang_String_2I)(JNIEnv *env, jclass c, jlong h, jstring k, jint v) { return apply(env, h, k, v); }
JNIEXPORT jint JNICALL WB(SettingsBridge, applySetting__JLjava_lang_String_2F)(JNIEnv *env, jclass c, jlong h, jstring k, jfloat v) { return apply(env, h, k, v); }
JNIEXPORT void JNICALL WB(SettingsBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

JNIEXPORT jboolean JNICALL WB(StrokeHistoryBridge, isValid)(JNIEnv *env, jclass c, jlong h) { return h != 0; }
JNIEXPORT void JNICALL WB(StrokeHistoryBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

JNIEXPORT jlong JNICALL WB(StrokeHistoryBridge, createStrokeKeyFrame)(JNIEnv *env, jclass c, jlong h) {
	whiteboard *w = (whiteboard *) ((obj *) H(h))->parent;
	LOCK(w); strokes *s = strokes_of(&w->ink); UNLOCK(w);
	return J(s);
}

JNIEXPORT void JNICALL WB(StrokeHistoryBridge, addStrokes_1StrokeTrajectoryList)(JNIEnv *env, jclass c, jlong h, jlong list_) {
	whiteboard *w = (whiteboard *) ((obj *) H(h))->parent;
	strokes *s = H(list_);
	LOCK(s); LOCK(w); copy(&w->ink, &s->l); UNLOCK(w); UNLOCK(s);
}

JNIEXPORT jlong JNICALL WB(StrokeKeyFrameBridge, getStrokes)(JNIEnv *env, jclass c, jlong h) {
	strokes *k = H(h);
	LOCK(k); strokes *s = strokes_of(&k->l); UNLOCK(k);
	return J(s);
}
JNIEXPORT void JNICALL WB(StrokeKeyFrameBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }
JNIEXPORT void JNICALL Java_com_norletor_smartgraphictypes_ConstStrokeTrajectoryListBridge_freeNativeHandle(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }
JNIEXPORT void JNICALL Java_com_norletor_smartgraphictypes_StrokeTrajectoryListBridge_freeNativeHandle(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

/* ---- ink service, injector, capturer ---- */

JNIEXPORT jlong JNICALL WB(RemoteInkServiceBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong wb) { return J(make(sizeof(service), H(wb), service_fin)); }
JNIEXPORT void JNICALL WB(RemoteInkServiceBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }
JNIEXPORT void JNICALL WB(RemoteInkServiceBridge, clear)(JNIEnv *env, jclass c, jlong h) { whiteboard_clear((whiteboard *) ((obj *) H(h))->parent); }

JNIEXPORT void JNICALL WB(RemoteInkServiceBridge, setTimestampProvider)(JNIEnv *env, jclass c, jlong h, jobject clock) {
	service *s = H(h);
	LOCK(s);
	if (s->clock) (*env)->DeleteGlobalRef(env, s->clock);
	s->clock = clock ? (*env)->NewGlobalRef(env, clock) : NULL;
	UNLOCK(s);
}

JNIEXPORT jlong JNICALL WB(StrokeInjectorBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong s) { return J(make(sizeof(obj), H(s), NULL)); }
JNIEXPORT void JNICALL WB(StrokeInjectorBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }
JNIEXPORT jlong JNICALL WB(LocalInkCapturerBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong s) { return J(make(sizeof(obj), H(s), NULL)); }
JNIEXPORT void JNICALL WB(LocalInkCapturerBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

JNIEXPORT void JNICALL WB(LocalInkCapturerBridge, enableCapture)(JNIEnv *env, jclass c, jlong h, jboolean on) {
	whiteboard *w = board_of_service_child(h);
	LOCK(w); w->capture = on; UNLOCK(w);
}

JNIEXPORT void JNICALL WB(LocalInkCapturerBridge, convertPendingInkStrokes)(JNIEnv *env, jclass c, jlong h) {
	whiteboard *w = board_of_service_child(h);
	LOCK(w); w->converted = w->ndone; UNLOCK(w);
}

/* ---- protocol integration: wire bytes through the app's own message classes ---- */

static int failed(JNIEnv *env) { return (*env)->ExceptionCheck(env); }

static void emit(JNIEnv *env, jobject m, buf *out) {
	jclass mc = (*env)->FindClass(env, "unnamed/Message2");
	jbyteArray data = (*env)->GetObjectField(env, m, (*env)->GetFieldID(env, mc, "data", "[B"));
	jint off = (*env)->GetIntField(env, m, (*env)->GetFieldID(env, mc, "offset", "I"));
	jint len = (*env)->GetIntField(env, m, (*env)->GetFieldID(env, mc, "length", "I"));
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	put(out, b + off, len);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	(*env)->DeleteLocalRef(env, data);
	(*env)->DeleteLocalRef(env, mc);
}

static jobject message(JNIEnv *env, const char *cls) {
	jclass c = (*env)->FindClass(env, cls);
	jobject m = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->DeleteLocalRef(env, c);
	return m;
}

static void set(JNIEnv *env, jobject m, const char *name, const char *sig, ...) {
	if (failed(env)) return;
	va_list args;
	va_start(args, sig);
	jclass c = (*env)->GetObjectClass(env, m);
	jobject r = (*env)->CallObjectMethodV(env, m, (*env)->GetMethodID(env, c, name, sig), args);
	va_end(args);
	if (r) (*env)->DeleteLocalRef(env, r);
	(*env)->DeleteLocalRef(env, c);
}

static void finish(JNIEnv *env, jobject m, int contact, buf *out) {
	set(env, m, "setContactNumber", "(I)Lcom/fendevio/protocol/InkMessage;", contact);
	if (!failed(env)) emit(env, m, out);
	(*env)->DeleteLocalRef(env, m);
}

static int clamp(int v) { return v < -2047 ? -2047 : v > 2047 ? 2047 : v; }

/* STROKE_BEGIN (plus the eraser's CIRCLE_SHAPE), LINE_PATH deltas, STROKE_END. */
static void encode(JNIEnv *env, const lstroke *s, int contact, jlong time, buf *out) {
	const char *sb = "(I)Lcom/fendevio/protocol/StrokeBegin;";
	jobject m = message(env, "com/fendevio/protocol/StrokeBegin");
	set(env, m, "setObjectKind", sb, s->kind);
	if (s->kind) set(env, m, "setNibSize", sb, s->size);
	set(env, m, "setTime", "(J)Lcom/fendevio/protocol/StrokeBegin;", time);
	set(env, m, "setX", sb, s->xy[0]);
	set(env, m, "setY", sb, s->xy[1]);
	finish(env, m, contact, out);
	if (!s->kind) {
		m = message(env, "com/fendevio/protocol/CircleShape");
		set(env, m, "setRadius", "(I)Lcom/fendevio/protocol/CircleShape;", s->size);
		finish(env, m, contact, out);
	}
	int x = s->xy[0], y = s->xy[1], lines = 0;
	for (int i = 1; (i < s->n || !lines) && !failed(env); i++) {
		int tx = i < s->n ? s->xy[2 * i] : x, ty = i < s->n ? s->xy[2 * i + 1] : y;
		do {
			int dx = clamp(tx - x), dy = clamp(ty - y);
			m = message(env, "com/fendevio/protocol/LinePath");
			set(env, m, "setDelta", "(II)Lcom/fendevio/protocol/LinePath;", dx, dy);
			finish(env, m, contact, out);
			x += dx; y += dy; lines++;
		} while ((x != tx || y != ty) && !failed(env));
	}
	if (!failed(env)) finish(env, message(env, "com/fendevio/protocol/StrokeEnd"), contact, out);
}

JNIEXPORT void JNICALL WB(KappProtocolIntegratorBridge, generateOutgoingMessages)(JNIEnv *env, jclass c, jlong sink, jlong capturer) {
	factory *f = (factory *) ((obj *) H(sink))->parent;
	service *sv = (service *) ((obj *) H(capturer))->parent;
	whiteboard *w = (whiteboard *) sv->o.parent;
	LOCK(w);
	int n = w->converted, first = w->contact;
	lstroke *ready = malloc((n ? n : 1) * sizeof(lstroke));
	memcpy(ready, w->done, n * sizeof(lstroke));
	memmove(w->done, w->done + n, (w->ndone - n) * sizeof(lstroke));
	w->ndone -= n; w->converted = 0; w->contact += n;
	UNLOCK(w);
	LOCK(sv); jobject clock = sv->clock ? (*env)->NewLocalRef(env, sv->clock) : NULL; UNLOCK(sv);
	for (int i = 0; i < n; i++) {
		jlong time = 0;
		if (clock && !failed(env)) {
			jclass cc = (*env)->GetObjectClass(env, clock);
			time = (*env)->CallLongMethod(env, clock, (*env)->GetMethodID(env, cc, "generateTimestamp", "()J"));
			(*env)->DeleteLocalRef(env, cc);
		}
		buf b = {0};
		if (!failed(env)) encode(env, &ready[i], (first + i) % 39 + 1, time, &b);
		if (!failed(env)) {
			LOCK(f); put(&f->local, b.b, b.len); UNLOCK(f);
			LOCK(w); push(&w->ink, b.b, b.len); UNLOCK(w);
		}
		free(b.b);
		free(ready[i].xy);
	}
	free(ready);
}

JNIEXPORT void JNICALL WB(KappProtocolIntegratorBridge, processIncomingMessages)(JNIEnv *env, jclass c, jlong source, jlong injector) {
	factory *f = (factory *) ((obj *) H(source))->parent;
	whiteboard *w = board_of_service_child(injector);
	LOCK(f); buf in = f->remote; memset(&f->remote, 0, sizeof(buf)); UNLOCK(f);
	if (in.len) {
		jbyteArray bytes = (*env)->NewByteArray(env, in.len);
		(*env)->SetByteArrayRegion(env, bytes, 0, in.len, (jbyte *) in.b);
		jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
		jobject parsed = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
		jclass mc = (*env)->FindClass(env, "unnamed/Message2");
		(*env)->CallStaticIntMethod(env, mc, (*env)->GetStaticMethodID(env, mc, "parseAll", "([BIILjava/util/ArrayList;)I"), bytes, 0, in.len, parsed);
		jint n = failed(env) ? 0 : (*env)->CallIntMethod(env, parsed, (*env)->GetMethodID(env, lc, "size", "()I"));
		jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
		jmethodID type = (*env)->GetMethodID(env, mc, "getType", "()I");
		for (jint i = 0; i < n && !failed(env); i++) {
			jobject m = (*env)->CallObjectMethod(env, parsed, get, i);
			jint t = (*env)->CallIntMethod(env, m, type);
			if (t >= 0x0a && t <= 0x0f) {
				jclass ic = (*env)->GetObjectClass(env, m);
				jint cn = (*env)->CallIntMethod(env, m, (*env)->GetMethodID(env, ic, "getContactNumber", "()I")) & 0xff;
				(*env)->DeleteLocalRef(env, ic);
				buf mb = {0};
				if (!failed(env)) emit(env, m, &mb);
				LOCK(w);
				if (t == 0x0a) w->open[cn].len = 0;
				put(&w->open[cn], mb.b, mb.len);
				if (t == 0x0b) { push(&w->ink, w->open[cn].b, w->open[cn].len); w->open[cn].len = 0; }
				UNLOCK(w);
				free(mb.b);
			}
			(*env)->DeleteLocalRef(env, m);
		}
	}
	free(in.b);
}

/* ---- workspace: viewport, listeners, touches ---- */

JNIEXPORT jlong JNICALL WB(WorkspaceLiteBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong wb) {
	workspace *w = make(sizeof(workspace), H(wb), workspace_fin);
	w->zoom = 1; w->tapt = -1000;
	return J(w);
}
JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

static void fit(workspace *w) {
	float rw = w->cr - w->cl, rh = w->cb - w->ct;
	if (w->w <= 0 || w->h <= 0 || rw <= 0 || rh <= 0) return;
	w->zoom = w->w / rw < w->h / rh ? w->w / rw : w->h / rh;
	w->vx = (w->cl + w->cr) / 2 - w->w / 2 / w->zoom;
	w->vy = (w->ct + w->cb) / 2 - w->h / 2 / w->zoom;
}

/* Keeps the canvas point under the screen point (x, y) there while zooming to z. */
static void zoom_at(workspace *w, float x, float y, float z) {
	if (z <= 0) return;
	float px = w->vx + x / w->zoom, py = w->vy + y / w->zoom;
	w->zoom = z; w->vx = px - x / z; w->vy = py - y / z;
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, setViewRect)(JNIEnv *env, jclass c, jlong h, jfloat l, jfloat t, jfloat r, jfloat b) {
	workspace *w = H(h);
	LOCK(w); w->w = r - l; w->h = b - t; fit(w); UNLOCK(w);
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, fitRect)(JNIEnv *env, jclass c, jlong h, jfloat l, jfloat t, jfloat r, jfloat b) {
	workspace *w = H(h);
	LOCK(w); w->cl = l; w->ct = t; w->cr = r; w->cb = b; fit(w); UNLOCK(w);
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, panBy)(JNIEnv *env, jclass c, jlong h, jfloat dx, jfloat dy) {
	workspace *w = H(h);
	LOCK(w); w->vx -= dx / w->zoom; w->vy -= dy / w->zoom; UNLOCK(w);
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, zoomBy)(JNIEnv *env, jclass c, jlong h, jfloat factor, jint mode) {
	workspace *w = H(h);
	LOCK(w); zoom_at(w, w->w / 2, w->h / 2, w->zoom * factor); UNLOCK(w);
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, zoomAt)(JNIEnv *env, jclass c, jlong h, jfloat x, jfloat y, jfloat z) {
	workspace *w = H(h);
	LOCK(w); zoom_at(w, x, y, z); UNLOCK(w);
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, centerOn)(JNIEnv *env, jclass c, jlong h, jfloat x, jfloat y, jfloat z) {
	workspace *w = H(h);
	LOCK(w);
	if (z > 0) { w->zoom = z; w->vx = x - w->w / 2 / z; w->vy = y - w->h / 2 / z; }
	UNLOCK(w);
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, setCanvasBoundsColor)(JNIEnv *env, jclass c, jlong h, jint r, jint g, jint b) {
	workspace *w = H(h);
	LOCK(w); w->rgb[0] = r; w->rgb[1] = g; w->rgb[2] = b; UNLOCK(w);
}

JNIEXPORT jobject JNICALL WB(WorkspaceLiteBridge, getViewport)(JNIEnv *env, jclass c, jlong h) {
	workspace *w = H(h);
	LOCK(w); float l = w->vx, t = w->vy, r = w->vx + w->w / w->zoom, b = w->vy + w->h / w->zoom; UNLOCK(w);
	return rectf(env, l, t, r, b);
}

JNIEXPORT jobject JNICALL WB(WorkspaceLiteBridge, getContentBounds)(JNIEnv *env, jclass c, jlong h) {
	workspace *w = H(h);
	LOCK(w); float l = w->cl, t = w->ct, r = w->cr, b = w->cb; UNLOCK(w);
	return rectf(env, l, t, r, b);
}

JNIEXPORT jfloat JNICALL WB(WorkspaceLiteBridge, getZoom)(JNIEnv *env, jclass c, jlong h) {
	workspace *w = H(h);
	LOCK(w); float z = w->zoom; UNLOCK(w);
	return z;
}

JNIEXPORT jboolean JNICALL WB(WorkspaceLiteBridge, isBusy)(JNIEnv *env, jclass c, jlong h) {
	workspace *w = H(h);
	LOCK(w); jboolean busy = w->nc > 0; UNLOCK(w);
	return busy;
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, setInteractive)(JNIEnv *env, jclass c, jlong h, jboolean on) {
	workspace *w = H(h);
	LOCK(w); w->interactive = on; UNLOCK(w);
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, setPaused)(JNIEnv *env, jclass c, jlong h, jboolean on) {
	workspace *w = H(h);
	LOCK(w); w->paused = on; UNLOCK(w);
}

JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, clear)(JNIEnv *env, jclass c, jlong h) { whiteboard_clear((whiteboard *) ((obj *) H(h))->parent); }

static void add(JNIEnv *env, workspace *w, jobject *l, int *n, jobject listener) {
	LOCK(w);
	if (*n < MAXL) l[(*n)++] = (*env)->NewGlobalRef(env, listener);
	UNLOCK(w);
}
JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, addTapListener)(JNIEnv *env, jclass c, jlong h, jobject l) { workspace *w = H(h); add(env, w, w->tap, &w->ntap, l); }
JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, addDoubleTapListener)(JNIEnv *env, jclass c, jlong h, jobject l) { workspace *w = H(h); add(env, w, w->dtap, &w->ndtap, l); }
JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, addViewportListener)(JNIEnv *env, jclass c, jlong h, jobject l) { workspace *w = H(h); add(env, w, w->vp, &w->nvp, l); }
JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, addDrawListener)(JNIEnv *env, jclass c, jlong h, jobject l) { workspace *w = H(h); add(env, w, w->draw, &w->ndraw, l); }

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
	if (failed(env)) return;
	va_list args;
	va_start(args, sig);
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->CallVoidMethodV(env, o, (*env)->GetMethodID(env, c, name, sig), args);
	va_end(args);
	(*env)->DeleteLocalRef(env, c);
}

/* A frame: drawing is not the stand-in's job, but the draw listeners learn that one was drawn. */
JNIEXPORT void JNICALL WB(WorkspaceLiteBridge, drawFrame)(JNIEnv *env, jclass c, jlong h) {
	workspace *w = H(h);
	jobject l[MAXL];
	LOCK(w); int n = w->paused ? 0 : w->ndraw; memcpy(l, w->draw, sizeof(l)); UNLOCK(w);
	for (int i = 0; i < n; i++) call(env, l[i], "onDrawCanvas", "()V");
}

static void dispatch(JNIEnv *env, workspace *w, event *e, int n) {
	for (int k = 0; k < n; k++) {
		jobject l[MAXL];
		int count;
		LOCK(w);
		jobject *from = e[k].kind == TAP ? w->tap : e[k].kind == DOUBLE_TAP ? w->dtap : w->vp;
		count = e[k].kind == TAP ? w->ntap : e[k].kind == DOUBLE_TAP ? w->ndtap : w->nvp;
		memcpy(l, from, sizeof(l));
		float vl = w->vx, vt = w->vy, vr = w->vx + w->w / w->zoom, vb = w->vy + w->h / w->zoom;
		UNLOCK(w);
		jobject args = NULL;
		if (e[k].kind >= PAN_ZOOM_START && count) {
			jclass ac = (*env)->FindClass(env, "com/norletor/enw/whiteboardlite/ViewportChangedEventListenerArgs");
			args = (*env)->NewObject(env, ac, (*env)->GetMethodID(env, ac, "<init>", "(JLandroid/graphics/RectF;)V"), e[k].elapsed, rectf(env, vl, vt, vr, vb));
		}
		const char *as = "(Lcom/norletor/enw/whiteboardlite/IViewportChangedEventListener$Args;)V";
		for (int i = 0; i < count; i++) {
			if (e[k].kind == TAP) call(env, l[i], "onSingleTapCanvas", "(IZFF)V", e[k].id, JNI_FALSE, e[k].x, e[k].y);
			else if (e[k].kind == DOUBLE_TAP) call(env, l[i], "onDoubleTap", "(FF)V", e[k].x, e[k].y);
			else call(env, l[i], e[k].kind == PAN_ZOOM_START ? "onViewportPanZoomStart" : "onViewportPanZoomEnd", as, args);
		}
	}
}

JNIEXPORT jlong JNICALL WB(InputSinkBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong ws) { return J(make(sizeof(obj), H(ws), NULL)); }
JNIEXPORT void JNICALL WB(InputSinkBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }
JNIEXPORT void JNICALL WB(InputSinkBridge, beginHandleContact)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void JNICALL WB(InputSinkBridge, endHandleContact)(JNIEnv *env, jclass c, jlong h) {}

static void point(workspace *w, whiteboard *b, contact *k, float x, float y) {
	float px = w->vx + x / w->zoom, py = w->vy + y / w->zoom;
	LOCK(b); float d = b->pointDistance; UNLOCK(b);
	if (k->n && dist(px - k->pts[2 * k->n - 2], py - k->pts[2 * k->n - 1]) < d) return;
	if (k->n == k->cap) { k->cap = k->cap * 2 + 16; k->pts = realloc(k->pts, k->cap * 2 * sizeof(float)); }
	k->pts[2 * k->n] = px; k->pts[2 * k->n + 1] = py; k->n++;
}

/* A finished pen or eraser contact becomes a local stroke in board units. */
static void stroke(workspace *w, whiteboard *b, contact *k) {
	lstroke s = { w->kind, 0, k->n, k->n, malloc(k->n * 2 * sizeof(int)) };
	for (int i = 0; i < 2 * k->n; i++) s.xy[i] = rnd(k->pts[i] / CANVAS_PER_BOARD);
	if (k->tool == ERASER) { s.kind = 0; s.size = rnd(w->width / 2 / CANVAS_PER_BOARD); }
	else { s.size = rnd(w->width / CANVAS_PER_BOARD / 5); s.size = s.size < 1 ? 1 : s.size > 3 ? 3 : s.size; }
	LOCK(b);
	if (b->capture && s.n) {
		if (b->ndone == b->capdone) { b->capdone = b->capdone * 2 + 8; b->done = realloc(b->done, b->capdone * sizeof(lstroke)); }
		b->done[b->ndone++] = s;
	} else free(s.xy);
	UNLOCK(b);
}

JNIEXPORT void JNICALL WB(InputSinkBridge, handleContact)(JNIEnv *env, jclass c, jlong h, jint id, jint phase, jint toolType, jfloat x, jfloat y, jlong t, jfloat pinch) {
	workspace *w = (workspace *) ((obj *) H(h))->parent;
	whiteboard *b = (whiteboard *) w->o.parent;
	event e[2];
	int ne = 0;
	LOCK(w);
	contact *k = NULL;
	for (int i = 0; i < w->nc; i++) if (w->c[i].id == id) k = &w->c[i];
	if (!w->interactive) {
	} else if ((phase == 0 || phase == 5) && !k && w->nc < 10) {
		k = &w->c[w->nc++];
		memset(k, 0, sizeof(contact));
		k->id = id; k->tool = w->tool; k->sx = k->lx = x; k->sy = k->ly = y; k->t0 = t;
		if (k->tool != PAN) point(w, b, k, x, y);
	} else if (k && phase == 2) {
		if (dist(x - k->sx, y - k->sy) > SLOP) k->moved = 1;
		if (k->tool != PAN) point(w, b, k, x, y);
		else if (k->moved || w->nc > 1) {
			if (!w->gesture) { w->gesture = 1; w->gt0 = t; e[ne++] = (event) { PAN_ZOOM_START, id, x, y, 0 }; }
			contact *o = w->nc > 1 ? &w->c[k == &w->c[0]] : NULL;
			if (o) {
				float d0 = dist(k->lx - o->lx, k->ly - o->ly), d1 = dist(x - o->lx, y - o->ly);
				float mx0 = (k->lx + o->lx) / 2, my0 = (k->ly + o->ly) / 2, mx1 = (x + o->lx) / 2, my1 = (y + o->ly) / 2;
				if (d0 > 1 && d1 > 1) zoom_at(w, mx0, my0, w->zoom * d1 / d0);
				w->vx -= (mx1 - mx0) / w->zoom; w->vy -= (my1 - my0) / w->zoom;
			} else { w->vx -= (x - k->lx) / w->zoom; w->vy -= (y - k->ly) / w->zoom; }
		}
		k->lx = x; k->ly = y;
	} else if (k && (phase == 1 || phase == 6 || phase == 3)) {
		if (k->tool != PAN) { if (phase != 3) { point(w, b, k, x, y); stroke(w, b, k); } }
		else if (!k->moved && !w->gesture && w->nc == 1 && phase != 3) {
			int twice = t - w->tapt < 300 && dist(x - w->tapx, y - w->tapy) < 40;
			e[ne++] = (event) { twice ? DOUBLE_TAP : TAP, id, x, y, 0 };
			w->tapt = twice ? -1000 : t; w->tapx = x; w->tapy = y;
		}
		if (w->nc == 1 && w->gesture) { w->gesture = 0; e[ne++] = (event) { PAN_ZOOM_END, id, x, y, t - w->gt0 }; }
		free(k->pts);
		*k = w->c[--w->nc];
	}
	UNLOCK(w);
	dispatch(env, w, e, ne);
}

/* ---- tools and the status dot ---- */

JNIEXPORT jlong JNICALL WB(ToolChangerBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong ws) { return J(make(sizeof(obj), H(ws), NULL)); }
JNIEXPORT void JNICALL WB(ToolChangerBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

/* The pen's object kind is the board colour nearest to its own: black, red, green, blue, yellow. */
JNIEXPORT void JNICALL WB(ToolChangerBridge, switchTouchToPen)(JNIEnv *env, jclass c, jlong h, jint mode, jfloat r, jfloat g, jfloat b, jfloat a, jfloat width) {
	static const float colours[5][3] = { {0, 0, 0}, {1, 0, 0}, {0, 0.6f, 0}, {0, 0, 1}, {1, 1, 0} };
	workspace *w = (workspace *) ((obj *) H(h))->parent;
	int kind = 1;
	float best = 9;
	for (int i = 0; i < 5; i++) {
		float d = dist(r - colours[i][0], dist(g - colours[i][1], b - colours[i][2]));
		if (d < best) { best = d; kind = i + 1; }
	}
	LOCK(w); w->tool = PEN; w->kind = kind; w->width = width; UNLOCK(w);
}

JNIEXPORT void JNICALL WB(ToolChangerBridge, switchTouchToEraser)(JNIEnv *env, jclass c, jlong h, jfloat width) {
	workspace *w = (workspace *) ((obj *) H(h))->parent;
	LOCK(w); w->tool = ERASER; w->kind = 0; w->width = width; UNLOCK(w);
}

JNIEXPORT void JNICALL WB(ToolChangerBridge, switchTouchToPanZoom)(JNIEnv *env, jclass c, jlong h) {
	workspace *w = (workspace *) ((obj *) H(h))->parent;
	LOCK(w); w->tool = PAN; UNLOCK(w);
}

JNIEXPORT jlong JNICALL WB(FloatingStatusIndicatorBridge, createNativeHandle)(JNIEnv *env, jclass c, jlong ws) { return J(make(sizeof(indicator), H(ws), NULL)); }
JNIEXPORT void JNICALL WB(FloatingStatusIndicatorBridge, freeNativeHandle)(JNIEnv *env, jclass c, jlong h) { release(env, H(h)); }

JNIEXPORT void JNICALL WB(FloatingStatusIndicatorBridge, setColor)(JNIEnv *env, jclass c, jlong h, jint r, jint g, jint b, jint a) {
	indicator *d = H(h);
	LOCK(d); d->rgba[0] = r; d->rgba[1] = g; d->rgba[2] = b; d->rgba[3] = a; UNLOCK(d);
}
JNIEXPORT void JNICALL WB(FloatingStatusIndicatorBridge, setVisibility)(JNIEnv *env, jclass c, jlong h, jboolean on) { indicator *d = H(h); LOCK(d); d->visible = on; UNLOCK(d); }
JNIEXPORT void JNICALL WB(FloatingStatusIndicatorBridge, setRadius)(JNIEnv *env, jclass c, jlong h, jint r) { indicator *d = H(h); LOCK(d); d->radius = r; UNLOCK(d); }
JNIEXPORT void JNICALL WB(FloatingStatusIndicatorBridge, setBottomRightMargin)(JNIEnv *env, jclass c, jlong h, jint m) { indicator *d = H(h); LOCK(d); d->margin = m; UNLOCK(d); }

/* The dot sits in the bottom right corner of the view, its margin away from both edges. */
static int dot(indicator *d, float *r) {
	workspace *w = (workspace *) d->o.parent;
	LOCK(w); float vw = w->w, vh = w->h; UNLOCK(w);
	LOCK(d);
	r[2] = vw - d->margin; r[3] = vh - d->margin; r[0] = r[2] - 2 * d->radius; r[1] = r[3] - 2 * d->radius;
	int visible = d->visible;
	UNLOCK(d);
	return visible;
}

JNIEXPORT jboolean JNICALL WB(FloatingStatusIndicatorBridge, hitTest)(JNIEnv *env, jclass c, jlong h, jfloat x, jfloat y) {
	float r[4];
	return dot(H(h), r) && x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
}

JNIEXPORT jobject JNICALL WB(FloatingStatusIndicatorBridge, getRectInScreenCoordinate)(JNIEnv *env, jclass c, jlong h) {
	float r[4];
	return dot(H(h), r) ? rectf(env, r[0], r[1], r[2], r[3]) : NULL;
}
