/*
 * Stand-in for the native Fly2Avatar engine (libFly2Avatar), the 3D renderer that cannot be had
 * here. It renders nothing: it keeps the engine's state plainly (avatars with their items, the
 * item lists, backdrops and store data), keeps that state in plain files under the path that
 * OnSurfaceCreated gets, and fills snapshots with one solid colour that follows the current
 * avatar and its items.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAXN 256
#define IDLEN 128
#define FN(name) JNIEXPORT JNICALL Java_com_ixveza_insta3d_FlyJNILib_##name

typedef struct { char id[IDLEN]; int male; } Item;
typedef struct { Item v[MAXN]; int n; } List;
enum { HAIR, GLASSES, SKIN, MOTION, FACIAL, BACKDROP, NLISTS };
static const char *KIND[NLISTS] = { "hair", "glasses", "skin", "motion", "facial", "backdrop" };
static List lists[NLISTS];
#define BUILTIN_BACKDROPS 2

typedef struct {
    char id[IDLEN], head[IDLEN], hand[IDLEN], refinfo[IDLEN], thumb[IDLEN];
    int male;
    char item[NLISTS][IDLEN]; /* current item of each list */
} Avatar;
static Avatar avatars[MAXN];
static int numAvatars = 0, cur = -1;
static Avatar none; /* selections while there is no avatar */

typedef struct { char pid[IDLEN]; int items, sale, purchased; } Store;
static Store store[MAXN];
static int numStore = 0;

static int started = 0, gender = 1, width = 0, height = 0, hidden = 0, frame = 0;
static char dataPath[512] = "";

static Avatar *current(void) { return cur >= 0 ? &avatars[cur] : &none; }

static void copy(char *dst, const char *src) { snprintf(dst, IDLEN, "%s", src ? src : ""); }

static int find(List *l, const char *id) {
    for (int i = 0; i < l->n; i++)
        if (strcmp(l->v[i].id, id) == 0) return i;
    return -1;
}

static void add(List *l, const char *id, int male) {
    if (find(l, id) < 0 && l->n < MAXN) {
        copy(l->v[l->n].id, id);
        l->v[l->n++].male = male;
    }
}

static void reset(void) {
    memset(lists, 0, sizeof lists);
    memset(&none, 0, sizeof none);
    numAvatars = 0; cur = -1; numStore = 0; hidden = 0; frame = 0;
    add(&lists[HAIR], "NONE", 0);
    add(&lists[GLASSES], "NONE", 0);
    add(&lists[BACKDROP], "BD_Builtin_0", 0);
    add(&lists[BACKDROP], "BD_Builtin_1", 0);
}

/* ---------- files: Data/AvaDesc.txt, Data/ABDDesc.txt, Data/ItemDesc.txt, Data/StoreDesc.txt ---------- */
static FILE *open_data(const char *name, const char *mode) {
    char path[700];
    if (!started) return NULL;
    snprintf(path, sizeof path, "%s/Data", dataPath);
    snprintf(path, sizeof path, "%s/Data/%s", dataPath, name);
    return fopen(path, mode);
}

static void save(void) {
    FILE *f;
    if ((f = open_data("AvaDesc.txt", "w"))) {
        for (int i = 0; i < numAvatars; i++) {
            Avatar *a = &avatars[i];
            fprintf(f, "%s|%s|%s|%s|%s|%d", a->id, a->head, a->hand, a->refinfo, a->thumb, a->male);
            for (int k = 0; k < NLISTS; k++) fprintf(f, "|%s", a->item[k]);
            fprintf(f, "|%d\n", i == cur);
        }
        fclose(f);
    }
    if ((f = open_data("ABDDesc.txt", "w"))) {
        for (int i = BUILTIN_BACKDROPS; i < lists[BACKDROP].n; i++) fprintf(f, "%s\n", lists[BACKDROP].v[i].id);
        fclose(f);
    }
    if ((f = open_data("ItemDesc.txt", "w"))) {
        for (int k = 0; k < BACKDROP; k++)
            for (int i = 0; i < lists[k].n; i++)
                if (strcmp(lists[k].v[i].id, "NONE") != 0) fprintf(f, "%s|%s|%d\n", KIND[k], lists[k].v[i].id, lists[k].v[i].male);
        fclose(f);
    }
    if ((f = open_data("StoreDesc.txt", "w"))) {
        for (int i = 0; i < numStore; i++)
            fprintf(f, "%s|%d|%d|%d\n", store[i].pid, store[i].items, store[i].sale, store[i].purchased);
        fclose(f);
    }
}

/* Splits a line at '|' into at most n fields; returns how many. */
static int split(char *line, char **fields, int n) {
    int count = 0;
    line[strcspn(line, "\r\n")] = 0;
    for (char *p = line; count < n; ) {
        fields[count++] = p;
        char *bar = strchr(p, '|');
        if (!bar) break;
        *bar = 0;
        p = bar + 1;
    }
    return count;
}

static void load(void) {
    char line[2048], *fl[20];
    FILE *f;
    if ((f = open_data("ItemDesc.txt", "r"))) {
        while (fgets(line, sizeof line, f))
            if (split(line, fl, 3) == 3)
                for (int k = 0; k < BACKDROP; k++)
                    if (strcmp(fl[0], KIND[k]) == 0) add(&lists[k], fl[1], fl[2][0] == '1');
        fclose(f);
    }
    if ((f = open_data("ABDDesc.txt", "r"))) {
        while (fgets(line, sizeof line, f))
            if (split(line, fl, 1) == 1 && fl[0][0]) add(&lists[BACKDROP], fl[0], 0);
        fclose(f);
    }
    if ((f = open_data("AvaDesc.txt", "r"))) {
        while (fgets(line, sizeof line, f) && numAvatars < MAXN)
            if (split(line, fl, 7 + NLISTS) == 7 + NLISTS) {
                Avatar *a = &avatars[numAvatars];
                copy(a->id, fl[0]); copy(a->head, fl[1]); copy(a->hand, fl[2]);
                copy(a->refinfo, fl[3]); copy(a->thumb, fl[4]);
                a->male = fl[5][0] == '1';
                for (int k = 0; k < NLISTS; k++) copy(a->item[k], fl[6 + k]);
                if (fl[6 + NLISTS][0] == '1') cur = numAvatars;
                numAvatars++;
            }
        fclose(f);
        if (cur < 0 && numAvatars > 0) cur = 0;
    }
    if ((f = open_data("StoreDesc.txt", "r"))) {
        while (fgets(line, sizeof line, f) && numStore < MAXN)
            if (split(line, fl, 4) == 4) {
                copy(store[numStore].pid, fl[0]);
                sscanf(fl[1], "%d", &store[numStore].items);
                sscanf(fl[2], "%d", &store[numStore].sale);
                sscanf(fl[3], "%d", &store[numStore].purchased);
                numStore++;
            }
        fclose(f);
    }
}

/* ---------- JNI helpers ---------- */
static void jcopy(JNIEnv *env, jstring s, char *dst) {
    if (!s) { dst[0] = 0; return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    copy(dst, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void set_string(JNIEnv *env, jobject obj, const char *field, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
    (*env)->SetObjectField(env, obj, id, (*env)->NewStringUTF(env, value));
}

static void set_int(JNIEnv *env, jobject obj, const char *field, int value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, field, "I"), value);
}

static jobject face_data(JNIEnv *env, jobject obj, const char *name, const char *id) {
    set_string(env, obj, "name", name);
    set_string(env, obj, "uniqID", id);
    return obj;
}

static jobject list_item(JNIEnv *env, int k, jobject obj, jint idx) {
    if (idx < 0 || idx >= lists[k].n) return NULL;
    return face_data(env, obj, lists[k].v[idx].id, lists[k].v[idx].id);
}

static void add_item(JNIEnv *env, int k, jstring id, jint male) {
    char c[IDLEN];
    jcopy(env, id, c);
    add(&lists[k], c, male);
    save();
}

static void change_item(JNIEnv *env, int k, jstring id) {
    char c[IDLEN];
    jcopy(env, id, c);
    if (find(&lists[k], c) >= 0) {
        copy(current()->item[k], c);
        save();
    }
}

static jstring cur_item(JNIEnv *env, int k) { return (*env)->NewStringUTF(env, current()->item[k]); }

/* ---------- start, frames, snapshot, touch ---------- */
void FN(OnSurfaceCreated)(JNIEnv *env, jclass c, jstring path) {
    char p[512];
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(p, sizeof p, "%s", s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    if (started && strcmp(p, dataPath) == 0) return;
    reset();
    snprintf(dataPath, sizeof dataPath, "%s", p);
    started = 1;
    load();
}
jint FN(CheckFlyStart)(JNIEnv *env, jclass c) { return started; }
void FN(QuitFly)(JNIEnv *env, jclass c) { started = 0; reset(); }
void FN(OnSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h) { width = w; height = h; }
void FN(OnStart)(JNIEnv *env, jclass c) {}
void FN(OnStop)(JNIEnv *env, jclass c) {}
void FN(OnResume)(JNIEnv *env, jclass c) {}
void FN(OnPause)(JNIEnv *env, jclass c) {}
void FN(OnDestroy)(JNIEnv *env, jclass c) {}
jint FN(GetCurrentMotionFrames)(JNIEnv *env, jclass c) { return current()->item[MOTION][0] ? 30 : 1; }
jint FN(OnDrawFrame)(JNIEnv *env, jclass c, jint n) { frame = n; return n; }
void FN(OnDrawAbsFrame)(JNIEnv *env, jclass c, jint n) { frame = n; }
void FN(TouchDown)(JNIEnv *env, jclass c, jint n, jintArray ids, jfloatArray xs, jfloatArray ys) {}
void FN(TouchMove)(JNIEnv *env, jclass c, jint n, jintArray ids, jfloatArray xs, jfloatArray ys) {}
void FN(TouchUp)(JNIEnv *env, jclass c, jint index) {}
void FN(HideBackdrop)(JNIEnv *env, jclass c) { hidden = 1; }
void FN(ShowBackdrop)(JNIEnv *env, jclass c) { hidden = 0; }
void FN(CheckAssessoryList)(JNIEnv *env, jclass c) {
    for (int k = 0; k < NLISTS; k++) fprintf(stderr, "Fly2Avatar: %s list holds %d\n", KIND[k], lists[k].n);
}

/* Fills w*h RGBA pixels with one colour that follows the avatar and its items. */
jint FN(GetViewerSnapShot)(JNIEnv *env, jclass c, jbyteArray buffer, jint w, jint h) {
    unsigned hash = 2166136261u;
    Avatar *a = current();
    for (int k = -1; k < NLISTS; k++) {
        const char *s = k < 0 ? a->id : (k == BACKDROP && hidden) ? "" : a->item[k];
        for (; *s; s++) hash = (hash ^ (unsigned char) *s) * 16777619u;
    }
    jsize len = (*env)->GetArrayLength(env, buffer);
    jbyte *px = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (jsize i = 0; i + 3 < len && i < (jsize) w * h * 4; i += 4) {
        px[i] = (jbyte) (hash >> 16); px[i + 1] = (jbyte) (hash >> 8); px[i + 2] = (jbyte) hash; px[i + 3] = (jbyte) 0xff;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, px, 0);
    return w * h;
}

/* ---------- avatars ---------- */
void FN(SetGenderType)(JNIEnv *env, jclass c, jint i) { gender = i; }

void FN(SetFaceData)(JNIEnv *env, jclass c, jstring head, jstring hand, jstring refinfo, jstring thumb, jstring id) {
    char uid[IDLEN];
    jcopy(env, id, uid);
    int i;
    for (i = 0; i < numAvatars && strcmp(avatars[i].id, uid) != 0; i++) {}
    if (i == MAXN) return;
    if (i == numAvatars) {
        numAvatars++;
        memset(&avatars[i], 0, sizeof(Avatar));
        copy(avatars[i].item[HAIR], "NONE");
        copy(avatars[i].item[GLASSES], "NONE");
        for (int k = SKIN; k < NLISTS; k++)
            if (lists[k].n > 0) copy(avatars[i].item[k], lists[k].v[0].id);
    }
    Avatar *a = &avatars[i];
    copy(a->id, uid);
    jcopy(env, head, a->head); jcopy(env, hand, a->hand); jcopy(env, refinfo, a->refinfo); jcopy(env, thumb, a->thumb);
    a->male = gender;
    cur = i;
    save();
}
jint FN(GetNumFaceData)(JNIEnv *env, jclass c) { return numAvatars; }
jobject FN(GetFaceDataByIndex)(JNIEnv *env, jclass c, jobject obj, jint idx) {
    if (idx < 0 || idx >= numAvatars) return NULL;
    return face_data(env, obj, avatars[idx].thumb, avatars[idx].id);
}
jstring FN(GetCurrentAvatarUniqID)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, current()->id); }
jint FN(ChangeAvatarByID)(JNIEnv *env, jclass c, jstring id) {
    char uid[IDLEN];
    jcopy(env, id, uid);
    for (int i = 0; i < numAvatars; i++)
        if (strcmp(avatars[i].id, uid) == 0) { cur = i; save(); return 1; }
    if (!uid[0]) cur = -1;
    return 0;
}
jstring FN(RemoveAvatarByID)(JNIEnv *env, jclass c, jstring id) {
    char uid[IDLEN];
    jcopy(env, id, uid);
    int i;
    for (i = 0; i < numAvatars && strcmp(avatars[i].id, uid) != 0; i++) {}
    if (i < numAvatars) {
        memmove(&avatars[i], &avatars[i + 1], (numAvatars - i - 1) * sizeof(Avatar));
        numAvatars--;
        if (i >= numAvatars) i = numAvatars - 1;
        cur = i;
        save();
    }
    return (*env)->NewStringUTF(env, cur >= 0 ? avatars[cur].id : "");
}

/* ---------- item lists ---------- */
#define ITEM_LIST(Get, Add, Change, Max, Cur, k) \
    jobject FN(Get)(JNIEnv *env, jclass c, jobject o, jint i) { return list_item(env, k, o, i); } \
    void FN(Add)(JNIEnv *env, jclass c, jstring id, jint male) { add_item(env, k, id, male); } \
    void FN(Change)(JNIEnv *env, jclass c, jstring id) { change_item(env, k, id); } \
    jint FN(Max)(JNIEnv *env, jclass c) { return lists[k].n; } \
    jstring FN(Cur)(JNIEnv *env, jclass c) { return cur_item(env, k); }

ITEM_LIST(GetHairDataByIndex, AddHairData, ChangeHair, GetMaxNumHairData, GetCurrentHairUniqID, HAIR)
ITEM_LIST(GetGlassesDataByIndex, AddGlassesData, ChangeGlasses, GetMaxNumGlassesData, GetCurrentGlassesUniqID, GLASSES)
ITEM_LIST(GetSkinDataByIndex, AddClothData, ChangeSkin, GetMaxNumSkinData, GetCurrentSkinUniqID, SKIN)
ITEM_LIST(GetMotionDataByIndex, AddMotionData, ChangeMotion, GetMaxNumMotionData, GetCurrentMotionUniqID, MOTION)
ITEM_LIST(GetFaceMotionDataByIndex, AddFaceMotionData, ChangeFaceMotion, GetMaxNumFaceMotionData, GetCurrentFacialUniqID, FACIAL)
ITEM_LIST(GetBackdropDataByIndex, AddBDData, ChangeBackdrop, GetMaxNumBackdropData, GetCurrentBackdropUniqID, BACKDROP)

void FN(AddNewBackdrop)(JNIEnv *env, jclass c, jstring id) { add_item(env, BACKDROP, id, 0); }
jint FN(GetRealNumBackdropData)(JNIEnv *env, jclass c) { return lists[BACKDROP].n - BUILTIN_BACKDROPS; }
jint FN(CheckBackdropUsed)(JNIEnv *env, jclass c, jstring id) {
    char uid[IDLEN];
    int used = 0;
    jcopy(env, id, uid);
    for (int i = 0; i < numAvatars; i++) used += strcmp(avatars[i].item[BACKDROP], uid) == 0;
    /* An added backdrop that no avatar uses leaves the list; the built-in ones stay. */
    List *l = &lists[BACKDROP];
    int i = find(l, uid);
    if (!used && i >= BUILTIN_BACKDROPS) {
        memmove(&l->v[i], &l->v[i + 1], (l->n - i - 1) * sizeof(Item));
        l->n--;
        save();
    }
    return used;
}

/* ---------- store data ---------- */
static int find_store(const char *pid) {
    for (int i = 0; i < numStore; i++)
        if (strcmp(store[i].pid, pid) == 0) return i;
    return -1;
}
void FN(AddStoreData2)(JNIEnv *env, jclass c, jstring pID, jint items, jint sale) {
    char pid[IDLEN];
    jcopy(env, pID, pid);
    int i = find_store(pid);
    if (i < 0) {
        if (numStore == MAXN) return;
        i = numStore++;
        copy(store[i].pid, pid);
        store[i].purchased = 0;
    }
    store[i].items = items;
    store[i].sale = sale;
}
void FN(SaveStoreData)(JNIEnv *env, jclass c) { save(); }
void FN(SetStoreDataPurchased)(JNIEnv *env, jclass c, jstring pID, jint beNew) {
    char pid[IDLEN];
    jcopy(env, pID, pid);
    int i = find_store(pid);
    if (i >= 0) store[i].purchased = beNew == 0;
}
jint FN(GetStoreDataCurrentNumber)(JNIEnv *env, jclass c) { return numStore; }
jobject FN(GetCurrentStoreDataByIndex)(JNIEnv *env, jclass c, jobject obj, jint idx) {
    if (idx < 0 || idx >= numStore) return NULL;
    set_string(env, obj, "pID", store[idx].pid);
    set_int(env, obj, "nItems", store[idx].items);
    set_int(env, obj, "bePurchased", store[idx].purchased);
    set_int(env, obj, "beCurrentSale", store[idx].sale);
    return obj;
}
