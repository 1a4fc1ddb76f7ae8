/*
 * Stand-in for libtalnolor, the product's own offline timetable kernel, which is not in the
 * commit. It implements the natives that the wrappers in de.talnolor.jni call, over a small plan
 * in a plain text format of this project: the file "planatr" (or "pooldir") in the plan
 * directory holds STATION and TRIP lines in the format of stubs/server/timetable.txt.
 * It answers station searches by name and id, nearness searches, connections over the plan's
 * trips after or before a time (earliest arrival, paged earlier/later within the request day
 * and the days around it) and the stopovers of each journey.
 * Handles are pointers to small heap objects; __d frees them. Static natives get 0 as handle.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libtalnolor.so stubs/native/talnolor.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

#define MAXST 256
#define MAXSTOP 32
#define MAXLEG 8
#define CHANGE 2          /* minutes needed to change trains */
#define INF 0x3fffffff
#define NEAR_RADIUS 5000  /* metres */

typedef struct { jlong id; int lat, lon; char name[64]; } Station;
typedef struct { char name[32]; int cls, first, every, last, days, n; int st[MAXSTOP], off[MAXSTOP]; } Trip;
typedef struct { int trip, start; } Run;               /* start: minutes from the request day's 0:00 */
typedef struct { int run, pos, from, to, dep, arr; } Elem;
typedef struct { int run, from, to; } Leg;             /* stop positions within the run's trip */
typedef struct { int n, dep, arr; Leg leg[MAXLEG]; } Con;

enum { K_STR, K_TIME, K_DATE, K_LOC, K_CON, K_SEC, K_STOP, K_ATTR, K_DAYS };

/* one kind of object for every handle */
typedef struct {
    int kind, type;       /* location type 0 station, 1 address, 2 POI; section type; days mask */
    int a, b, c;          /* time: minutes; date: day number; stop: station, arrival, departure */
    jlong id, x, y;       /* location: external id, longitude, latitude (E6) */
    char *s, *s2;         /* string or name; attribute value and description */
    int day;              /* connection, section: day number of the connection's date */
    Con con;              /* connection; a section is leg a of it */
} Obj;

static Station st[MAXST];
static int nst;
static Trip *tr;
static int ntr;
static Run *runs;
static Elem *el;
static int nrun, nel;
static int lang;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct { int from, to, via, day, time, arrival, prods, dirty; } rq = { -1, -1, -1, 0, 0, 0, -1, 1 };
static Con *res;
static int nres, lo, hi;
static int found[MAXST], nfound;
static int near[MAXST], nnear;

static const char *T_DAILY[] = { "taeglich", "daily", "tous les jours", "giornaliero" };
static const char *T_WD[4][7] = {
    { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" }, { "Mo", "Tu", "We", "Th", "Fr", "Sa", "Su" },
    { "Lu", "Ma", "Me", "Je", "Ve", "Sa", "Di" }, { "Lu", "Ma", "Me", "Gi", "Ve", "Sa", "Do" } };

#define N(ret, cls, name) JNIEXPORT ret JNICALL Java_de_talnolor_jni_##cls##__1_1##name
#define E JNIEnv *env, jobject self
#define O(h) ((Obj *) (intptr_t) (h))
#define H(o) ((jlong) (intptr_t) (o))

static Obj *obj(int kind) { Obj *o = calloc(1, sizeof(Obj)); o->kind = kind; return o; }
static jlong str(const char *s) { Obj *o = obj(K_STR); o->s = strdup(s ? s : ""); return H(o); }
static jlong mtime(int min) { Obj *o = obj(K_TIME); o->a = min; return H(o); }
static void release(jlong h) { Obj *o = O(h); if (o) { free(o->s); free(o->s2); free(o); } }

/* day numbers from 1970-01-01, after H. Hinnant's civil calendar algorithms */
static int civil(int y, int m, int d) {
    y -= m <= 2;
    int era = (y >= 0 ? y : y - 399) / 400, yoe = y - era * 400;
    int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}
static void ymd(int z, int *y, int *m, int *d) {
    z += 719468;
    int era = (z >= 0 ? z : z - 146096) / 146097, doe = z - era * 146097;
    int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365, doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    int mp = (5 * doy + 2) / 153;
    *d = doy - (153 * mp + 2) / 5 + 1; *m = mp < 10 ? mp + 3 : mp - 9; *y = yoe + era * 400 + (*m <= 2);
}
static int weekday(int day) { return ((day + 3) % 7 + 7) % 7; }  /* 0 = Monday */

static int hhmm(const char *s) { return atoi(s) * 60 + atoi(strchr(s, ':') ? strchr(s, ':') + 1 : "0"); }

static int byId(jlong id) { for (int i = 0; i < nst; i++) if (st[i].id == id) return i; return -1; }

/* reads the plan; true when it holds at least one station */
static int loadPlan(const char *dir) {
    char path[1024], line[1024], *p, *q;
    const char *files[] = { "planatr", "pooldir" };
    FILE *f = NULL;
    for (int i = 0; i < 2 && !f; i++) {
        snprintf(path, sizeof path, "%s%s%s", dir, dir[0] && dir[strlen(dir) - 1] == '/' ? "" : "/", files[i]);
        f = fopen(path, "r");
    }
    if (!f) return 0;
    nst = ntr = 0;
    free(tr); tr = NULL;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *fld[9]; int n = 0;
        for (p = strtok_r(line, ";", &q); p && n < 9; p = strtok_r(NULL, ";", &q)) fld[n++] = p;
        if (n == 5 && !strcmp(fld[0], "STATION") && nst < MAXST) {
            Station *s = &st[nst++];
            s->id = atoll(fld[1]); snprintf(s->name, sizeof s->name, "%s", fld[2]);
            s->lat = atoi(fld[3]); s->lon = atoi(fld[4]);
        } else if (n == 8 && !strcmp(fld[0], "TRIP")) {
            tr = realloc(tr, (ntr + 1) * sizeof(Trip));
            Trip *t = &tr[ntr++];
            snprintf(t->name, sizeof t->name, "%s", fld[1]);
            t->cls = atoi(fld[2]); t->first = hhmm(fld[3]); t->every = atoi(fld[4]); t->last = hhmm(fld[5]);
            t->days = 0; t->n = 0;
            for (p = fld[6]; *p; p++) if (*p >= '1' && *p <= '7') t->days |= 1 << (*p - '1');
            for (p = strtok_r(fld[7], ",", &q); p && t->n < MAXSTOP; p = strtok_r(NULL, ",", &q)) {
                int s = byId(atoll(p));
                if (s < 0 || !strchr(p, '+')) continue;
                t->st[t->n] = s; t->off[t->n++] = atoi(strchr(p, '+') + 1);
            }
            if (t->n < 2 || t->every <= 0) ntr--;
        }
    }
    fclose(f);
    rq.dirty = 1;
    return nst > 0;
}

static int cmpElem(const void *a, const void *b) { return ((const Elem *) a)->dep - ((const Elem *) b)->dep; }

/* the trips running on the request day and the days before and after, as elementary hops */
static void buildElems(void) {
    nrun = nel = 0;
    for (int pass = 0; pass < 2; pass++) {
        if (pass) { runs = realloc(runs, (nrun + 1) * sizeof(Run)); el = realloc(el, (nel + 1) * sizeof(Elem)); nrun = nel = 0; }
        for (int d = -1; d <= 1; d++)
            for (int t = 0; t < ntr; t++) {
                if (!(tr[t].days & 1 << weekday(rq.day + d)) || !(rq.prods & 1 << tr[t].cls)) continue;
                for (int m = tr[t].first; m <= tr[t].last; m += tr[t].every) {
                    int start = d * 1440 + m;
                    if (pass) { runs[nrun].trip = t; runs[nrun].start = start; }
                    for (int i = 0; i + 1 < tr[t].n; i++, nel++)
                        if (pass) el[nel] = (Elem) { nrun, i, tr[t].st[i], tr[t].st[i + 1], start + tr[t].off[i], start + tr[t].off[i + 1] };
                    nrun++;
                }
            }
    }
    qsort(el, nel, sizeof(Elem), cmpElem);
}

static int reach[MAXST], arrAt[MAXST], enter[MAXST], leave[MAXST], *board;

/* earliest arrival from src (at time t0) to dst, by connection scan; appends the legs to c */
static int route(int src, int t0, int dst, Con *c) {
    int i, s, n = 0;
    Leg tmp[MAXLEG];
    for (s = 0; s < nst; s++) { reach[s] = arrAt[s] = INF; enter[s] = leave[s] = -1; }
    for (i = 0; i < nrun; i++) board[i] = -1;
    reach[src] = arrAt[src] = t0;
    for (i = 0; i < nel && el[i].dep < t0; i++) ;
    for (; i < nel && el[i].dep < arrAt[dst]; i++) {
        Elem *e = &el[i];
        if (board[e->run] < 0) {
            if (reach[e->from] > e->dep) continue;
            board[e->run] = i;
        }
        if (e->arr < arrAt[e->to]) {
            arrAt[e->to] = e->arr; enter[e->to] = board[e->run]; leave[e->to] = i;
            if (e->arr + CHANGE < reach[e->to]) reach[e->to] = e->arr + CHANGE;
        }
    }
    if (src == dst || arrAt[dst] == INF) return -1;
    for (s = dst; s != src && n < MAXLEG; s = el[enter[s]].from)
        tmp[n++] = (Leg) { el[enter[s]].run, el[enter[s]].pos, el[leave[s]].pos + 1 };
    if (s != src) return -1;
    while (n-- > 0) {
        Leg *l = c->n ? &c->leg[c->n - 1] : NULL;
        if (l && l->run == tmp[n].run && l->to == tmp[n].from) l->to = tmp[n].to;
        else if (c->n < MAXLEG) c->leg[c->n++] = tmp[n];
        else return -1;
    }
    return arrAt[dst];
}

static int legTime(Leg *l, int pos) { return runs[l->run].start + tr[runs[l->run].trip].off[pos]; }

static int cmpCon(const void *a, const void *b) {
    const Con *x = a, *y = b;
    return x->dep != y->dep ? x->dep - y->dep : y->arr - x->arr;
}

/* all connections of the window that no other one beats, by departure */
static void search(void) {
    int i, k, best = INF;
    rq.dirty = 0; nres = lo = hi = 0;
    if (rq.from < 0 || rq.to < 0) return;
    buildElems();
    board = realloc(board, (nrun + 1) * sizeof(int));
    res = realloc(res, (nel + 1) * sizeof(Con));
    for (i = 0; i < nel; i++) {
        Con c; c.n = 0;
        if (el[i].from != rq.from || (i > 0 && el[i - 1].from == rq.from && el[i - 1].dep == el[i].dep)) continue;
        int a = route(rq.from, el[i].dep, rq.via >= 0 ? rq.via : rq.to, &c);
        if (a >= 0 && rq.via >= 0) a = route(rq.via, a, rq.to, &c);
        if (a < 0 || c.n == 0) continue;
        c.dep = legTime(&c.leg[0], c.leg[0].from); c.arr = a;
        res[nres++] = c;
    }
    qsort(res, nres, sizeof(Con), cmpCon);
    for (i = k = nres - 1; i >= 0; i--)
        if (res[i].arr < best) { best = res[i].arr; res[k--] = res[i]; }
    memmove(res, res + k + 1, (nres - k - 1) * sizeof(Con));
    nres -= k + 1;
    for (lo = 0; lo < nres && (rq.arrival ? res[lo].arr <= rq.time : res[lo].dep < rq.time); lo++) ;
    hi = lo;
    /* the first connection after (or before) the time is there at once */
    if (rq.arrival && lo > 0) lo--;
    else if (!rq.arrival && hi < nres) hi++;
}

static void ensure(void) { if (rq.dirty) search(); }

/* squared distance in metres, roughly */
static long long dist2(int s, jlong x, jlong y) {
    long long dx = (st[s].lon - x) * 64 / 100 / 9, dy = (st[s].lat - y) / 9;
    return dx * dx + dy * dy;
}

/* the plan station a location stands for: a station by id or name, an address or POI by the
   nearest station within NEAR_RADIUS */
static int resolve(Obj *o) {
    int s = -1, i;
    if (!o) return -1;
    if (o->type == 0) {
        s = byId(o->id);
        for (i = 0; s < 0 && o->s && i < nst; i++) if (!strcasecmp(st[i].name, o->s)) s = i;
        return s;
    }
    for (i = 0; i < nst; i++)
        if (dist2(i, o->x, o->y) <= (long long) NEAR_RADIUS * NEAR_RADIUS && (s < 0 || dist2(i, o->x, o->y) < dist2(s, o->x, o->y))) s = i;
    return s;
}

static jlong station(int s) {
    Obj *o = obj(K_LOC);
    o->id = st[s].id; o->x = st[s].lon; o->y = st[s].lat; o->s = strdup(st[s].name);
    return H(o);
}

static jlong location(jlong x, jlong y, jlong name, int type) {
    Obj *o = obj(K_LOC);
    o->type = type; o->x = x; o->y = y; o->s = strdup(name && O(name)->s ? O(name)->s : "");
    return H(o);
}

/* --- HTalnolorKernel --- */
N(void, HTalnolorKernel, m1)(E, jlong me, jint level) { }
N(void, HTalnolorKernel, m2)(E, jlong me, jint flags) { }
N(jboolean, HTalnolorKernel, m5)(E, jlong me, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    int ok = loadPlan(p);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}
N(jboolean, HTalnolorKernel, m6)(E, jlong me, jint key, jboolean value) {
    if (key >= 0 && key < 4) lang = key;
    return nst > 0 && ntr > 0;
}
N(jint, HTalnolorKernel, m19)(E, jlong me) { return 1; }
N(jlong, HTalnolorKernel, m8)(E, jlong me) { return H(&rq); }
N(jlong, HTalnolorKernel, m9)(E, jlong me) { return H(&res); }
N(jboolean, HTalnolorKernel, m10)(E, jlong me) { return rq.from >= 0 && rq.to >= 0; }
N(jboolean, HTalnolorKernel, m12)(E, jlong me) { return rq.from >= 0 && rq.to >= 0; }
/* one search step: one more connection later (true) or earlier (false); false when none is left */
N(jboolean, HTalnolorKernel, m11)(E, jlong me, jboolean later) {
    pthread_mutex_lock(&lock);
    ensure();
    int ok = later ? hi < nres : lo > 0;
    if (ok && later) hi++;
    else if (ok) lo--;
    pthread_mutex_unlock(&lock);
    return ok;
}

/* --- HConnectionRequest --- */
N(void, HConnectionRequest, m2)(E, jlong me) {
    rq.from = rq.to = rq.via = -1; rq.prods = -1; rq.arrival = 0; rq.dirty = 1;
}
N(jint, HConnectionRequest, m3)(E, jlong me, jint option) { return 1; }
N(jboolean, HConnectionRequest, m4)(E, jlong me, jint role, jlong loc) {
    int s = resolve(O(loc));
    if (role == 0) rq.from = s; else if (role == 1) rq.to = s; else rq.via = s;
    rq.dirty = 1;
    return s >= 0;
}
N(jboolean, HConnectionRequest, m6)(E, jlong me, jint role, jlong loc, jint level, jint index) {
    rq.via = resolve(O(loc)); rq.dirty = 1;
    return rq.via >= 0;
}
N(jint, HConnectionRequest, m7)(E, jlong me, jlong loc) { return 0; }
N(jboolean, HConnectionRequest, m10)(E, jlong me, jint slot, jint after) {
    if (slot == 0) rq.from = -1; else if (slot == 1) rq.to = -1; else rq.via = -1;
    rq.dirty = 1;
    return 1;
}
N(jboolean, HConnectionRequest, m11)(E, jlong me, jlong time) {
    if (time) { rq.time = O(time)->a; rq.dirty = 1; }
    return time != 0;
}
N(jboolean, HConnectionRequest, m13)(E, jlong me, jlong date) {
    if (date) { rq.day = O(date)->a; rq.dirty = 1; }
    return date != 0;
}
N(jboolean, HConnectionRequest, m15)(E, jlong me, jint flag) { rq.arrival = flag == 1; rq.dirty = 1; return 1; }
N(jboolean, HConnectionRequest, m17)(E, jlong me, jint pref, jint level, jboolean on) {
    if (pref != 0 || level < 0 || level > 30) return 0;
    rq.prods = on ? rq.prods | 1 << level : rq.prods & ~(1 << level);
    rq.dirty = 1;
    return 1;
}
static int maxClass(void) { int m = 0; for (int t = 0; t < ntr; t++) if (tr[t].cls > m) m = tr[t].cls; return m; }
N(jint, HConnectionRequest, m31)(E, jlong me) { return maxClass(); }
N(jint, HConnectionRequest, m32)(E, jlong me) { return maxClass(); }

/* --- HConnectionResult --- */
N(jint, HConnectionResult, m5)(E, jlong me) {
    pthread_mutex_lock(&lock);
    ensure();
    int n = hi - lo;
    pthread_mutex_unlock(&lock);
    return n;
}
N(jlong, HConnectionResult, m4)(E, jlong me, jint i) {
    Obj *o = NULL;
    pthread_mutex_lock(&lock);
    ensure();
    if (i >= 0 && i < hi - lo) {
        o = obj(K_CON); o->con = res[lo + i];
        int d = o->con.dep >= 0 ? o->con.dep / 1440 : -1;
        o->day = rq.day + d; o->a = d * 1440;
        o->type = 0x7f;
        for (int k = 0; k < o->con.n; k++) o->type &= tr[runs[o->con.leg[k].run].trip].days;
        /* the runs of the window stay valid as long as the handle is copied at once */
    }
    pthread_mutex_unlock(&lock);
    return H(o);
}

/* --- HConnection: times are minutes from the connection date's 0:00 --- */
N(void, HConnection, d)(E, jlong me) { release(me); }
N(jlong, HConnection, m5)(E, jlong me) { return mtime(O(me)->con.dep - O(me)->a); }
N(jlong, HConnection, m6)(E, jlong me) { return mtime(O(me)->con.arr - O(me)->a); }
N(jlong, HConnection, m7)(E, jlong me) { return mtime(O(me)->con.arr - O(me)->con.dep); }
N(jlong, HConnection, m8)(E, jlong me) { return 0; }
N(jlong, HConnection, m10)(E, jlong me) { Obj *o = obj(K_DATE); o->a = O(me)->day; return H(o); }
N(jlong, HConnection, m11)(E, jlong me) { Obj *o = obj(K_DAYS); o->type = O(me)->type; return H(o); }
N(jint, HConnection, m13)(E, jlong me) { return O(me)->con.n; }
N(jlong, HConnection, m12)(E, jlong me, jint i) {
    if (i < 0 || i >= O(me)->con.n) return 0;
    Obj *o = obj(K_SEC);
    *o = *O(me); o->kind = K_SEC; o->b = i; o->type = 2;
    return H(o);
}

/* --- HConSection (only journeys: changes happen within one station) --- */
static Leg *leg(jlong me) { return &O(me)->con.leg[O(me)->b]; }
static jlong stop(jlong me, int pos, int first, int last) {
    Leg *l = leg(me);
    Obj *o = obj(K_STOP);
    o->type = runs[l->run].trip;
    o->a = tr[o->type].st[pos];
    o->b = first ? -1 : legTime(l, pos) - O(me)->a;
    o->c = last ? -1 : legTime(l, pos) - O(me)->a;
    return H(o);
}
N(void, HConSection, d)(E, jlong me) { release(me); }
N(jint, HConSection, m4)(E, jlong me) { return O(me)->type; }
N(jint, HJourney, m1)(E, jlong me) { return O(me)->type; }
N(jint, HWalk, m1)(E, jlong me) { return O(me)->type; }
N(jint, HTransfer, m1)(E, jlong me) { return O(me)->type; }
N(jlong, HConSection, m7)(E, jlong me) { return stop(me, leg(me)->from, 1, 0); }
N(jlong, HConSection, m8)(E, jlong me) { return stop(me, leg(me)->to, 0, 1); }
N(jlong, HConSection, m9)(E, jlong me) { return mtime(legTime(leg(me), leg(me)->to) - legTime(leg(me), leg(me)->from)); }
/* attributes: 1 line, 2 direction, 3 name; one entry each */
N(jint, HConSection, m6)(E, jlong me, jint code) { return code >= 1 && code <= 3; }
N(jlong, HConSection, m5)(E, jlong me, jint code, jint j) {
    if (code < 1 || code > 3 || j != 0) return 0;
    Trip *t = &tr[runs[leg(me)->run].trip];
    Obj *o = obj(K_ATTR);
    o->type = code; o->s = strdup("");
    o->s2 = strdup(code == 2 ? st[t->st[t->n - 1]].name : t->name);
    return H(o);
}
N(jint, HJourney, m5)(E, jlong me) { return leg(me)->to - leg(me)->from + 1; }
N(jlong, HJourney, m3)(E, jlong me, jint i) {
    int n = leg(me)->to - leg(me)->from + 1;
    return i < 0 || i >= n ? 0 : stop(me, leg(me)->from + i, i == 0, i == n - 1);
}

/* --- attributes --- */
N(jlong, HJourneyAttribute, m7)(E, jlong me) { return me; }
N(void, HJourneyAttribute, d)(E, jlong me) { release(me); }
N(void, HAttribute, d)(E, jlong me) { release(me); }
N(jlong, HAttribute, m11)(E, jlong me) { return str(O(me)->s); }
N(jlong, HAttribute, m12)(E, jlong me) { return str(O(me)->s2); }

/* --- HBasicStop: a = station, b = arrival, c = departure (-1 none), type = trip --- */
N(void, HBasicStop, d)(E, jlong me) { release(me); }
N(jlong, HBasicStop, m6)(E, jlong me) { return station(O(me)->a); }
/* 0 name, 1 platform: the stand-in server's rule (letters for buses) */
N(jlong, HBasicStop, m7)(E, jlong me, jint type) {
    char pl[8];
    int t = O(me)->type;
    long long id = st[O(me)->a].id;
    if (tr[t].cls == 4) snprintf(pl, sizeof pl, "%c", (char) ('A' + (t + id) % 3));
    else snprintf(pl, sizeof pl, "%d", (int) (1 + (t * 3 + id) % 8));
    return str(type == 0 ? st[O(me)->a].name : pl);
}
N(jboolean, HBasicStop, m9)(E, jlong me, jint which) { return (which == 0 ? O(me)->b : O(me)->c) >= 0; }
N(jlong, HBasicStop, m8)(E, jlong me, jint which) {
    int t = which == 0 ? O(me)->b : O(me)->c;
    return t < 0 ? 0 : mtime(t);
}

/* --- locations --- */
N(void, HLocation, d)(E, jlong me) { release(me); }
N(jlong, HLocation, m6)(E, jlong me) { return O(me)->x; }
N(jlong, HLocation, m7)(E, jlong me) { return O(me)->y; }
N(jint, HLocation, m9)(E, jlong me) { return O(me)->type; }
N(jint, HStation, m4)(E, jlong me) { return O(me)->type; }
N(jint, HAddress, m3)(E, jlong me) { return O(me)->type; }
N(jint, HPoi, m3)(E, jlong me) { return O(me)->type; }
N(jlong, HStation, m6)(E, jlong me) { return O(me)->id; }
N(jlong, HStation, m8)(E, jlong me) { return str(O(me)->s); }
N(jlong, HStation, c3)(E, jlong id, jlong x, jlong y, jlong name) {
    Obj *o = O(location(x, y, name, 0));
    o->id = id;
    return H(o);
}
N(jlong, HAddress, c1)(E, jlong x, jlong y, jlong name) { return location(x, y, name, 1); }
N(jlong, HPoi, c1)(E, jlong x, jlong y, jlong name) { return location(x, y, name, 2); }

/* --- values --- */
N(jlong, HString, c1)(E, jstring s, jint encoding) {
    const char *p = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    jlong h = str(p);
    if (p) (*env)->ReleaseStringUTFChars(env, s, p);
    return h;
}
N(void, HString, d)(E, jlong me) { release(me); }
N(jstring, HString, m6)(E, jlong me, jint encoding) { return (*env)->NewStringUTF(env, O(me)->s); }
/* HHMMSS; the getters give day offset, hour and minute */
N(jlong, HTime, c1)(E, jlong v) { return mtime((int) (v / 10000) * 60 + (int) (v / 100 % 100)); }
N(void, HTime, d)(E, jlong me) { release(me); }
N(jint, HTime, m4)(E, jlong me) { return O(me)->a / 1440; }
N(jint, HTime, m5)(E, jlong me) { return O(me)->a % 1440 / 60; }
N(jint, HTime, m6)(E, jlong me) { return O(me)->a % 60; }
/* DDMMYYYY */
N(jlong, HDate, c2)(E, jlong v) {
    Obj *o = obj(K_DATE);
    o->a = civil((int) (v % 10000), (int) (v / 10000 % 100), (int) (v / 1000000));
    return H(o);
}
N(void, HDate, d)(E, jlong me) { release(me); }
N(jint, HDate, m5)(E, jlong me) { int y, m, d; ymd(O(me)->a, &y, &m, &d); return d; }
N(jint, HDate, m6)(E, jlong me) { int y, m, d; ymd(O(me)->a, &y, &m, &d); return m; }
N(jint, HDate, m7)(E, jlong me) { int y, m, d; ymd(O(me)->a, &y, &m, &d); return y; }
/* service days: description "Mo-Fr" (or daily), short name the day digits "12345" */
N(void, HServiceDays, d)(E, jlong me) { release(me); }
N(jlong, HServiceDays, m8)(E, jlong me) {
    char buf[64] = "";
    int m = O(me)->type, f = -1, l = -1, gaps = 0;
    for (int i = 0; i < 7; i++) if (m & 1 << i) { if (f < 0) f = i; else if (l != i - 1) gaps = 1; l = i; }
    if (m == 0x7f) return str(T_DAILY[lang]);
    if (f >= 0 && !gaps) snprintf(buf, sizeof buf, "%s-%s", T_WD[lang][f], T_WD[lang][l]);
    else for (int i = 0; i < 7; i++) if (m & 1 << i) { if (*buf) strcat(buf, ","); strcat(buf, T_WD[lang][i]); }
    return str(buf);
}
N(jlong, HServiceDays, m9)(E, jlong me) {
    char buf[8]; int n = 0;
    for (int i = 0; i < 7; i++) if (O(me)->type & 1 << i) buf[n++] = '1' + i;
    buf[n] = 0;
    return str(buf);
}

/* --- station searches; the type (from, to, via) does not change the result --- */
static int isNumber(const char *s) { if (!*s) return 0; for (; *s; s++) if (!isdigit((unsigned char) *s)) return 0; return 1; }
static int contains(const char *name, const char *mask) {
    char buf[256], *p, *q;
    snprintf(buf, sizeof buf, "%s", mask);
    for (p = strtok_r(buf, " ,", &q); p; p = strtok_r(NULL, " ,", &q)) {
        size_t n = strlen(p), i;
        for (i = 0; name[i] && strncasecmp(name + i, p, n); i++) ;
        if (!name[i]) return 0;
    }
    return 1;
}
static jboolean ngram(jlong mask, int exact) {
    const char *m = mask ? O(mask)->s : "";
    pthread_mutex_lock(&lock);
    nfound = 0;
    if (isNumber(m)) {
        int s = byId(atoll(m));
        if (s >= 0) found[nfound++] = s;
    } else if (*m) {
        /* names starting with the mask first */
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < nst; i++) {
                int pre = !strncasecmp(st[i].name, m, strlen(m));
                if (exact ? !pass && !strcasecmp(st[i].name, m) : pass ? !pre && contains(st[i].name, m) : pre)
                    found[nfound++] = i;
            }
    }
    pthread_mutex_unlock(&lock);
    return nfound > 0;
}
N(jboolean, HNGramSearch, m1)(E, jlong me, jlong mask, jint type) { return ngram(mask, 1); }
N(jboolean, HNGramSearch, m0)(E, jlong me, jlong mask, jint type) { return ngram(mask, 0); }
N(jlong, HNGramSearch, m2)(E, jlong me) { return nfound; }
N(jlong, HNGramSearch, m3)(E, jlong me, jlong i) { return i >= 0 && i < nfound ? station(found[i]) : 0; }

/* stations within NEAR_RADIUS of the location, nearest first */
N(jboolean, HNearSearch, m0)(E, jlong me, jlong loc) {
    pthread_mutex_lock(&lock);
    nnear = 0;
    for (int i = 0; loc && i < nst; i++) {
        jlong x = O(loc)->x, y = O(loc)->y;
        if (dist2(i, x, y) > (long long) NEAR_RADIUS * NEAR_RADIUS) continue;
        int k = nnear++;
        for (; k > 0 && dist2(near[k - 1], x, y) > dist2(i, x, y); k--) near[k] = near[k - 1];
        near[k] = i;
    }
    pthread_mutex_unlock(&lock);
    return nnear > 0;
}
N(jlong, HNearSearch, m1)(E, jlong me) { return nnear; }
N(jlong, HNearSearch, m2)(E, jlong me, jlong i) { return i >= 0 && i < nnear ? station(near[i]) : 0; }
N(void, HNearSearch, m4)(E, jlong me) { nnear = 0; }
