/*
 * libcache: the native tile store behind unnamed.TileFileCache.
 *
 * One append-only file "ts" in TileFileCache.getCacheDirectory(). Each record is five native
 * ints (x, y, zoom, type, length) followed by the tile's bytes; the latest record of a tile wins.
 * The index (an open-addressing hash table from tile to record) is rebuilt by reading the file
 * when the store opens. One mutex guards every entry point, and nothing is ever thrown into Java.
 */
#define _XOPEN_SOURCE 700
#define _FILE_OFFSET_BITS 64

#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define HEAD 20 /* record header: x, y, zoom, type, length */

typedef struct {
   int32_t key[4]; /* x, y, zoom, type */
   int64_t off;    /* where the tile's bytes start */
   int32_t len;
   int used;
} Entry;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int fd = -1;     /* the open store, -1 when closed */
static int64_t end;     /* where the next record goes */
static Entry *table;
static size_t cap;      /* a power of two, or 0 */
static size_t count;

/* Clears a pending Java exception; returns 1 if there was one. */
static int cleared(JNIEnv *env)
{
   if ((*env)->ExceptionCheck(env)) {
      (*env)->ExceptionClear(env);
      return 1;
   }
   return 0;
}

static Entry *slot(const int32_t *key)
{
   uint32_t h = 0;
   for (int i = 0; i < 4; i++) {
      h = (h ^ (uint32_t)key[i]) * 0x9E3779B1u;
      h ^= h >> 15;
   }
   size_t i = h & (cap - 1);
   while (table[i].used && memcmp(table[i].key, key, sizeof table[i].key) != 0) {
      i = (i + 1) & (cap - 1);
   }
   return &table[i];
}

static Entry *find(const int32_t *key)
{
   if (cap == 0) {
      return NULL;
   }
   Entry *e = slot(key);
   return e->used ? e : NULL;
}

/* Points a tile at a record, growing the table to keep it at most half full. */
static int put(const int32_t *key, int64_t off, int32_t len)
{
   if ((count + 1) * 2 > cap) {
      Entry *old = table;
      size_t oldCap = cap;
      Entry *grown = calloc(cap ? cap * 2 : 1024, sizeof *grown);
      if (grown == NULL) {
         return -1;
      }
      table = grown;
      cap = cap ? cap * 2 : 1024;
      for (size_t i = 0; i < oldCap; i++) {
         if (old[i].used) {
            *slot(old[i].key) = old[i];
         }
      }
      free(old);
   }
   Entry *e = slot(key);
   if (!e->used) {
      e->used = 1;
      memcpy(e->key, key, sizeof e->key);
      count++;
   }
   e->off = off;
   e->len = len;
   return 0;
}

static int writeAll(const char *p, size_t n, int64_t off)
{
   while (n > 0) {
      ssize_t w = pwrite(fd, p, n, off);
      if (w < 0 && errno == EINTR) {
         continue;
      }
      if (w <= 0) {
         return 0;
      }
      p += w;
      n -= (size_t)w;
      off += w;
   }
   return 1;
}

static int readAll(char *p, size_t n, int64_t off)
{
   while (n > 0) {
      ssize_t r = pread(fd, p, n, off);
      if (r < 0 && errno == EINTR) {
         continue;
      }
      if (r <= 0) {
         return 0;
      }
      p += r;
      n -= (size_t)r;
      off += r;
   }
   return 1;
}

/* Makes the store durable, closes it and frees the index. */
static void closeStore(void)
{
   if (fd >= 0) {
      fsync(fd);
      close(fd);
   }
   fd = -1;
   free(table);
   table = NULL;
   cap = count = 0;
   end = 0;
}

/* Opens the store under self.getCacheDirectory() (created with its parents) unless it is open. */
static void openStore(JNIEnv *env, jobject self)
{
   if (fd >= 0) {
      return;
   }
   jclass cls = (*env)->GetObjectClass(env, self);
   jmethodID getDir = (*env)->GetMethodID(env, cls, "getCacheDirectory", "()Ljava/lang/String;");
   (*env)->DeleteLocalRef(env, cls);
   if (cleared(env)) {
      return;
   }
   jstring dir = (*env)->CallObjectMethod(env, self, getDir);
   if (cleared(env) || dir == NULL) {
      return;
   }
   const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
   if (chars != NULL) {
      size_t n = strlen(chars);
      char *path = malloc(n + 4);
      if (path != NULL) {
         memcpy(path, chars, n + 1);
         for (char *p = path + 1; *p; p++) {
            if (*p == '/') {
               *p = '\0';
               mkdir(path, 0777);
               *p = '/';
            }
         }
         mkdir(path, 0777);
         strcpy(path + n, "/ts");
         fd = open(path, O_RDWR | O_CREAT, 0666);
         free(path);
      }
      (*env)->ReleaseStringUTFChars(env, dir, chars);
   }
   cleared(env);
   (*env)->DeleteLocalRef(env, dir);

   struct stat st;
   if (fd < 0 || fstat(fd, &st) != 0) {
      closeStore();
      return;
   }
   int32_t head[5];
   while (end + HEAD <= st.st_size && readAll((char *)head, HEAD, end) && head[4] >= 0
         && end + HEAD + head[4] <= st.st_size) {
      if (put(head, end + HEAD, head[4]) != 0) {
         closeStore();
         return;
      }
      end += HEAD + head[4];
   }
   if (end < st.st_size) {
      /* A record cut short (the process died while writing) is dropped. */
      if (ftruncate(fd, end) != 0) {
         end = st.st_size; /* kept, so new records never land inside it */
      }
   }
}

JNIEXPORT void JNICALL Java_unnamed_TileFileCache_readTilesAll(JNIEnv *env, jobject self,
      jobjectArray tiles)
{
   if (tiles == NULL) {
      return;
   }
   pthread_mutex_lock(&lock);
   openStore(env, self);
   jclass cls = (*env)->FindClass(env, "unnamed/Tile");
   if (!cleared(env) && cls != NULL) {
      jfieldID fx = (*env)->GetFieldID(env, cls, "tileX", "I");
      jfieldID fy = (*env)->GetFieldID(env, cls, "tileY", "I");
      jfieldID fz = (*env)->GetFieldID(env, cls, "zoom", "I");
      jfieldID ft = (*env)->GetFieldID(env, cls, "type", "I");
      jmethodID setData = (*env)->GetMethodID(env, cls, "setPureData", "([B)V");
      jsize n = (*env)->GetArrayLength(env, tiles);
      if (!cleared(env) && fd >= 0) {
         for (jsize i = 0; i < n; i++) {
            jobject tile = (*env)->GetObjectArrayElement(env, tiles, i);
            if (cleared(env) || tile == NULL) {
               continue;
            }
            int32_t key[4] = {(*env)->GetIntField(env, tile, fx), (*env)->GetIntField(env, tile, fy),
                  (*env)->GetIntField(env, tile, fz), (*env)->GetIntField(env, tile, ft)};
            Entry *e = find(key);
            if (e != NULL) {
               char *buf = malloc(e->len ? (size_t)e->len : 1);
               jbyteArray data = (*env)->NewByteArray(env, e->len);
               if (!cleared(env) && data != NULL && buf != NULL && readAll(buf, (size_t)e->len, e->off)) {
                  (*env)->SetByteArrayRegion(env, data, 0, e->len, (const jbyte *)buf);
                  (*env)->CallVoidMethod(env, tile, setData, data);
                  cleared(env);
               }
               free(buf);
               if (data != NULL) {
                  (*env)->DeleteLocalRef(env, data);
               }
            }
            (*env)->DeleteLocalRef(env, tile);
         }
      }
      (*env)->DeleteLocalRef(env, cls);
   }
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_unnamed_TileFileCache_writeTile(JNIEnv *env, jobject self,
      jint x, jint y, jint zoom, jint type, jbyteArray data)
{
   if (data == NULL) {
      return;
   }
   pthread_mutex_lock(&lock);
   openStore(env, self);
   jsize len = (*env)->GetArrayLength(env, data);
   char *buf = fd >= 0 ? malloc(HEAD + (size_t)len) : NULL;
   if (buf != NULL) {
      int32_t head[5] = {x, y, zoom, type, len};
      memcpy(buf, head, HEAD);
      (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)(buf + HEAD));
      if (!cleared(env)) {
         if (writeAll(buf, HEAD + (size_t)len, end)) {
            put(head, end + HEAD, len);
            end += HEAD + len;
         } else if (ftruncate(fd, end) != 0) {
            closeStore(); /* the next open drops the cut record */
         }
      }
      free(buf);
   }
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_unnamed_TileFileCache_deleteCache(JNIEnv *env, jobject self)
{
   (void)env;
   (void)self;
   pthread_mutex_lock(&lock);
   closeStore();
   pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_unnamed_TileFileCache_createCache(JNIEnv *env, jobject self)
{
   pthread_mutex_lock(&lock);
   openStore(env, self);
   pthread_mutex_unlock(&lock);
}
