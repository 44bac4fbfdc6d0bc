/*
 * Stand-in for the missing native library libfunctions-jni (declared in
 * com.evsario.Native.NativeMethods), which is not in the repository. It walks folders with
 * opendir/readdir and reports what it finds through NativeMethods.addFolderData and
 * onFolderScanningFinished; the EXIF orientation is read through Debian's libexiv2 (by way of
 * exiv2_stub_orientation in libexiv2-jni, the stand-in built beside this one).
 */
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

/* In exiv2-jni.cpp: the EXIF orientation (1-8) of an image, 0 when it has none. */
extern int exiv2_stub_orientation(const char *path);

static const char *MEDIA_EXTENSIONS[] = {
	"jpg", "jpeg", "jpe", "png", "gif", "bmp", "webp", "heic", "heif", "dng", "tif", "tiff",
	"mp4", "3gp", "3g2", "m4v", "mkv", "webm", "mov", "avi", "ts", "mpg", "mpeg", "wmv", NULL
};

typedef struct {
	JNIEnv *env;
	jobject thiz;
	jmethodID addFolderData;
	jclass holderClass;
	jmethodID holderInit;
	jfieldID foldersField, pathsField, namesField;
	jclass stringClass;
	int scanNomediaFolders, skipHiddenFolders, includeSubfolders, maxDepth;
	const char **excluded; int excludedCount;
	const char **scanned; int scannedCount;
	int failed;
} walk_t;

typedef struct {
	char **items;
	int count, cap;
} strlist_t;

static void strlist_add(strlist_t *l, const char *s)
{
	if (l->count == l->cap) {
		l->cap = l->cap ? l->cap * 2 : 16;
		l->items = realloc(l->items, l->cap * sizeof(char *));
	}
	l->items[l->count++] = strdup(s);
}

static void strlist_free(strlist_t *l)
{
	for (int i = 0; i < l->count; i++) free(l->items[i]);
	free(l->items);
	l->items = NULL;
	l->count = l->cap = 0;
}

static int is_media_name(const char *name)
{
	const char *dot = strrchr(name, '.');
	if (dot == NULL || dot == name) return 0;
	for (int i = 0; MEDIA_EXTENSIONS[i] != NULL; i++)
		if (strcasecmp(dot + 1, MEDIA_EXTENSIONS[i]) == 0) return 1;
	return 0;
}

/* path equals prefix, or lies below it */
static int is_under(const char *path, const char *prefix)
{
	size_t n = strlen(prefix);
	while (n > 1 && prefix[n - 1] == '/') n--;
	if (strncmp(path, prefix, n) != 0) return 0;
	return path[n] == '\0' || path[n] == '/';
}

static int in_list(const char *path, const char **list, int count, int below)
{
	for (int i = 0; i < count; i++) {
		if (list[i] == NULL) continue;
		if (below ? is_under(path, list[i]) : strcmp(path, list[i]) == 0) return 1;
	}
	return 0;
}

static jobjectArray to_java_array(JNIEnv *env, jclass stringClass, char **items, int count, const char *repeat)
{
	jobjectArray arr = (*env)->NewObjectArray(env, count, stringClass, NULL);
	if (arr == NULL) return NULL;
	jstring repeated = repeat ? (*env)->NewStringUTF(env, repeat) : NULL;
	for (int i = 0; i < count; i++) {
		if (repeated != NULL) {
			(*env)->SetObjectArrayElement(env, arr, i, repeated);
		} else {
			jstring s = (*env)->NewStringUTF(env, items[i]);
			(*env)->SetObjectArrayElement(env, arr, i, s);
			(*env)->DeleteLocalRef(env, s);
		}
	}
	if (repeated != NULL) (*env)->DeleteLocalRef(env, repeated);
	return arr;
}

/* Lists the media files of one folder (names) and, when wanted, its subfolders (full paths). */
static int list_folder(const char *dir, strlist_t *files, strlist_t *subdirs)
{
	DIR *d = opendir(dir);
	if (d == NULL) return 0;
	struct dirent *e;
	size_t dlen = strlen(dir);
	while ((e = readdir(d)) != NULL) {
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
		char *full = malloc(dlen + strlen(e->d_name) + 2);
		if (dlen > 0 && dir[dlen - 1] == '/') sprintf(full, "%s%s", dir, e->d_name);
		else sprintf(full, "%s/%s", dir, e->d_name);
		struct stat st;
		/* lstat: symbolic links to folders are not followed, so a link loop can't trap the walk */
		if (lstat(full, &st) == 0) {
			if (S_ISDIR(st.st_mode)) {
				if (subdirs != NULL) strlist_add(subdirs, full);
			} else if (S_ISREG(st.st_mode) || (S_ISLNK(st.st_mode) && stat(full, &st) == 0 && S_ISREG(st.st_mode))) {
				if (files != NULL && is_media_name(e->d_name)) strlist_add(files, e->d_name);
			}
		}
		free(full);
	}
	closedir(d);
	return 1;
}

static int has_nomedia(const char *dir)
{
	char *p = malloc(strlen(dir) + 10);
	sprintf(p, "%s/.nomedia", dir);
	struct stat st;
	int r = stat(p, &st) == 0 && S_ISREG(st.st_mode);
	free(p);
	return r;
}

static jobject make_holder(JNIEnv *env, walk_t *w, const char *dir, strlist_t *files)
{
	jobject holder = (*env)->NewObject(env, w->holderClass, w->holderInit);
	if (holder == NULL) return NULL;
	char *dirp = (char *) dir;
	jobjectArray folders = to_java_array(env, w->stringClass, &dirp, 1, NULL);
	jobjectArray paths = to_java_array(env, w->stringClass, NULL, files->count, dir);
	jobjectArray names = to_java_array(env, w->stringClass, files->items, files->count, NULL);
	if (folders == NULL || paths == NULL || names == NULL) return NULL;
	(*env)->SetObjectField(env, holder, w->foldersField, folders);
	(*env)->SetObjectField(env, holder, w->pathsField, paths);
	(*env)->SetObjectField(env, holder, w->namesField, names);
	(*env)->DeleteLocalRef(env, folders);
	(*env)->DeleteLocalRef(env, paths);
	(*env)->DeleteLocalRef(env, names);
	return holder;
}

static void walk(walk_t *w, const char *dir, int depth)
{
	JNIEnv *env = w->env;
	if (w->failed) return;
	if (in_list(dir, w->excluded, w->excludedCount, 1)) return;
	if (!w->scanNomediaFolders && has_nomedia(dir)) return;

	strlist_t files = {0}, subdirs = {0};
	int wantSubdirs = w->includeSubfolders && (w->maxDepth < 0 || depth < w->maxDepth);
	if (!list_folder(dir, &files, wantSubdirs ? &subdirs : NULL)) return;

	/* files directly in a folder that an earlier pass scanned are not reported again */
	if (files.count > 0 && !in_list(dir, w->scanned, w->scannedCount, 0)) {
		jobject holder = make_holder(env, w, dir, &files);
		if (holder == NULL) {
			w->failed = 1;
		} else {
			(*env)->CallVoidMethod(env, w->thiz, w->addFolderData, holder);
			(*env)->DeleteLocalRef(env, holder);
			if ((*env)->ExceptionCheck(env)) w->failed = 1;
		}
	}
	strlist_free(&files);

	for (int i = 0; i < subdirs.count && !w->failed; i++) {
		const char *sub = subdirs.items[i];
		const char *name = strrchr(sub, '/');
		name = name ? name + 1 : sub;
		if (w->skipHiddenFolders && (name[0] == '.' || strcasecmp(name, "cache") == 0)) continue;
		walk(w, sub, depth + 1);
	}
	strlist_free(&subdirs);
}

static const char **get_strings(JNIEnv *env, jobjectArray arr, int *count, jstring **refs)
{
	*count = arr ? (*env)->GetArrayLength(env, arr) : 0;
	const char **out = calloc(*count + 1, sizeof(char *));
	*refs = calloc(*count + 1, sizeof(jstring));
	for (int i = 0; i < *count; i++) {
		(*refs)[i] = (jstring) (*env)->GetObjectArrayElement(env, arr, i);
		out[i] = (*refs)[i] ? (*env)->GetStringUTFChars(env, (*refs)[i], NULL) : NULL;
	}
	return out;
}

static void release_strings(JNIEnv *env, const char **strs, jstring *refs, int count)
{
	for (int i = 0; i < count; i++) {
		if (refs[i] != NULL) {
			(*env)->ReleaseStringUTFChars(env, refs[i], strs[i]);
			(*env)->DeleteLocalRef(env, refs[i]);
		}
	}
	free(strs);
	free(refs);
}

static int init_walk(JNIEnv *env, jobject thiz, jobject params, walk_t *w)
{
	memset(w, 0, sizeof(*w));
	w->env = env;
	w->thiz = thiz;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	w->addFolderData = (*env)->GetMethodID(env, cls, "addFolderData", "(Lcom/evsario/Native/NativeFolderHolder;)V");
	w->holderClass = (*env)->FindClass(env, "com/evsario/Native/NativeFolderHolder");
	w->stringClass = (*env)->FindClass(env, "java/lang/String");
	if (w->addFolderData == NULL || w->holderClass == NULL || w->stringClass == NULL) return 0;
	w->holderInit = (*env)->GetMethodID(env, w->holderClass, "<init>", "()V");
	w->foldersField = (*env)->GetFieldID(env, w->holderClass, "foldersWithImagesPathsStr", "[Ljava/lang/String;");
	w->pathsField = (*env)->GetFieldID(env, w->holderClass, "imagePathsStr", "[Ljava/lang/String;");
	w->namesField = (*env)->GetFieldID(env, w->holderClass, "imageNamesStr", "[Ljava/lang/String;");
	if (w->holderInit == NULL || w->foldersField == NULL || w->pathsField == NULL || w->namesField == NULL) return 0;
	w->maxDepth = -1;
	if (params != NULL) {
		jclass pc = (*env)->GetObjectClass(env, params);
		jfieldID f1 = (*env)->GetFieldID(env, pc, "scanNomediaFolders", "Z");
		jfieldID f2 = (*env)->GetFieldID(env, pc, "skipHiddenFolders", "Z");
		jfieldID f3 = (*env)->GetFieldID(env, pc, "includeSubfolders", "Z");
		jfieldID f4 = (*env)->GetFieldID(env, pc, "maxDepth", "I");
		if (f1 == NULL || f2 == NULL || f3 == NULL || f4 == NULL) return 0;
		w->scanNomediaFolders = (*env)->GetBooleanField(env, params, f1);
		w->skipHiddenFolders = (*env)->GetBooleanField(env, params, f2);
		w->includeSubfolders = (*env)->GetBooleanField(env, params, f3);
		w->maxDepth = (*env)->GetIntField(env, params, f4);
	} else {
		w->includeSubfolders = 1;
	}
	return 1;
}

/* Returns 0 when the walk ran to the end, 2 on an error (NativeMethods shows a message for 2). */
JNIEXPORT jint JNICALL Java_com_evsario_Native_NativeMethods_loopFolders(JNIEnv *env, jobject thiz, jstring rootPath,
		jobject params, jobjectArray subPaths, jobjectArray newSubPaths, jobjectArray filePaths)
{
	walk_t w;
	if (!init_walk(env, thiz, params, &w)) return 2;

	int pathCount;
	jstring *pathRefs, *exRefs, *scRefs;
	const char **paths = get_strings(env, subPaths, &pathCount, &pathRefs);
	w.excluded = get_strings(env, newSubPaths, &w.excludedCount, &exRefs);
	w.scanned = get_strings(env, filePaths, &w.scannedCount, &scRefs);

	if (pathCount == 0 && rootPath != NULL) {
		const char *root = (*env)->GetStringUTFChars(env, rootPath, NULL);
		if (root != NULL && root[0] != '\0') walk(&w, root, 0);
		(*env)->ReleaseStringUTFChars(env, rootPath, root);
	}
	for (int i = 0; i < pathCount && !w.failed; i++) {
		if (paths[i] != NULL && paths[i][0] != '\0') walk(&w, paths[i], 0);
	}

	release_strings(env, paths, pathRefs, pathCount);
	release_strings(env, w.excluded, exRefs, w.excludedCount);
	release_strings(env, w.scanned, scRefs, w.scannedCount);

	if (w.failed) return 2;

	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID finished = (*env)->GetMethodID(env, cls, "onFolderScanningFinished", "()V");
	if (finished == NULL) return 2;
	(*env)->CallVoidMethod(env, thiz, finished);
	return (*env)->ExceptionCheck(env) ? 2 : 0;
}

/* The media files directly in one folder, or null when the folder can't be read. */
JNIEXPORT jobject JNICALL Java_com_evsario_Native_NativeMethods_scanFolder(JNIEnv *env, jobject thiz, jstring folderPath, jobject params)
{
	walk_t w;
	if (folderPath == NULL || !init_walk(env, thiz, params, &w)) return NULL;
	const char *dir = (*env)->GetStringUTFChars(env, folderPath, NULL);
	jobject holder = NULL;
	strlist_t files = {0};
	if (list_folder(dir, &files, NULL)) holder = make_holder(env, &w, dir, &files);
	strlist_free(&files);
	(*env)->ReleaseStringUTFChars(env, folderPath, dir);
	return holder;
}

/* The names of the folders directly inside rootPath, or null when it can't be read. */
JNIEXPORT jobjectArray JNICALL Java_com_evsario_Native_NativeMethods_getFolders(JNIEnv *env, jobject thiz, jstring rootPath)
{
	if (rootPath == NULL) return NULL;
	const char *dir = (*env)->GetStringUTFChars(env, rootPath, NULL);
	strlist_t subdirs = {0};
	int ok = list_folder(dir, NULL, &subdirs);
	(*env)->ReleaseStringUTFChars(env, rootPath, dir);
	if (!ok) return NULL;
	for (int i = 0; i < subdirs.count; i++) {
		char *slash = strrchr(subdirs.items[i], '/');
		if (slash != NULL) memmove(subdirs.items[i], slash + 1, strlen(slash + 1) + 1);
	}
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jobjectArray arr = stringClass ? to_java_array(env, stringClass, subdirs.items, subdirs.count, NULL) : NULL;
	strlist_free(&subdirs);
	return arr;
}

JNIEXPORT jint JNICALL Java_com_evsario_Native_NativeMethods_getExifOrientationNative(JNIEnv *env, jobject thiz, jstring filePath)
{
	if (filePath == NULL) return 0;
	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	int orientation = exiv2_stub_orientation(path);
	(*env)->ReleaseStringUTFChars(env, filePath, path);
	return orientation;
}

/* Crash reporting of the native side: there is none in this stand-in. */
JNIEXPORT void JNICALL Java_com_evsario_Native_NativeMethods_performNativeBugsnagSetup(JNIEnv *env, jobject thiz)
{
}
