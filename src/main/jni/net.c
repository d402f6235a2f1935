/*
 * Native socket library behind com.dravefen.net.socket.SocketNativeTool (libdravefen_net).
 * Box side: a UDP discovery server that answers "hostname=<name>", and a TCP server that hands
 * each request to Java and writes the reply back. Phone side: a UDP search and a TCP client.
 * Every TCP message ends with '\n'; text crosses JNI as UTF-8 bytes.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define UDP_PORT 18901
#define TCP_PORT 18902
#define MAX_CLIENTS 32
#define SEARCH_MS 3000
#define POLL_MS 200
#define HOST_PREFIX "hostname="

static JavaVM *jvm;
static jobject tool;
static jclass string_class;
static jstring utf8;
static jmethodID string_init, string_bytes;
static jmethodID log_mid, host_mid, info_mid, notify_mid, reply_mid;

typedef struct {
	const char *name;
	int type, port;
	void *(*loop)(void *);
	volatile int on;
	int fd;
	pthread_t thread;
} Server;

static void *udp_server_loop(void *arg);
static void *tcp_server_loop(void *arg);
static Server udp_server = { .name = "UDP", .type = SOCK_DGRAM, .port = UDP_PORT, .loop = udp_server_loop, .fd = -1 };
static Server tcp_server = { .name = "TCP", .type = SOCK_STREAM, .port = TCP_PORT, .loop = tcp_server_loop, .fd = -1 };
static int clients[MAX_CLIENTS];
static int client_count, client_threads;
static pthread_mutex_t server_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t clients_gone = PTHREAD_COND_INITIALIZER;

static volatile int search_on;
static int search_fd = -1;
static pthread_t search_thread;

static int conn_fd = -1, connecting, conn_started;
static pthread_t conn_thread;
static pthread_mutex_t conn_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t connect_done = PTHREAD_COND_INITIALIZER;

typedef void (*LineHandler)(JNIEnv *env, int fd, char *line);

typedef struct {
	char *ip;
	char *msg;
	int fd;
} Request;

/* ---- JNI helpers ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	string_class = (*env)->NewGlobalRef(env, cls);
	string_init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	string_bytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	utf8 = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
	return JNI_VERSION_1_6;
}

/* Keeps the SocketNativeTool that called us; native threads call back on it. */
static void remember(JNIEnv *env, jobject thiz) {
	if (tool != NULL) return;
	jclass cls = (*env)->GetObjectClass(env, thiz);
	log_mid = (*env)->GetMethodID(env, cls, "logMessage", "(Ljava/lang/String;)V");
	host_mid = (*env)->GetMethodID(env, cls, "getHostName", "()Ljava/lang/String;");
	info_mid = (*env)->GetMethodID(env, cls, "onGetUDPServerInfo4Client", "(Ljava/lang/String;)V");
	notify_mid = (*env)->GetMethodID(env, cls, "onNotify4Client", "(Ljava/lang/String;)V");
	reply_mid = (*env)->GetMethodID(env, cls, "replyTCPClient4Server",
			"(Ljava/lang/String;)Ljava/lang/String;");
	tool = (*env)->NewGlobalRef(env, thiz);
}

static JNIEnv *attach(void) {
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	return env;
}

static void detach(void) {
	(*jvm)->DetachCurrentThread(jvm);
}

static jstring to_java(JNIEnv *env, const char *s) {
	jsize n = (jsize)strlen(s);
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
	jstring str = (*env)->NewObject(env, string_class, string_init, bytes, utf8);
	(*env)->DeleteLocalRef(env, bytes);
	return str;
}

/* Returns a malloc'ed UTF-8 copy, or NULL for a null string. */
static char *from_java(JNIEnv *env, jstring str) {
	if (str == NULL) return NULL;
	jbyteArray bytes = (*env)->CallObjectMethod(env, str, string_bytes, utf8);
	jsize n = (*env)->GetArrayLength(env, bytes);
	char *s = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)s);
	s[n] = '\0';
	(*env)->DeleteLocalRef(env, bytes);
	return s;
}

static void log_msg(JNIEnv *env, const char *fmt, ...) {
	char line[512];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jstring jline = to_java(env, line);
	(*env)->CallVoidMethod(env, tool, log_mid, jline);
	(*env)->DeleteLocalRef(env, jline);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		fprintf(stderr, "net: logMessage failed for: %s\n", line);
	}
}

/* Clears an exception that a callback threw and logs it; returns 1 when there was one. */
static int failed(JNIEnv *env, const char *name) {
	if (!(*env)->ExceptionCheck(env)) return 0;
	(*env)->ExceptionDescribe(env);
	log_msg(env, "callback %s threw an exception", name);
	return 1;
}

static void call_void(JNIEnv *env, jmethodID mid, const char *name, const char *arg) {
	jstring jarg = to_java(env, arg);
	(*env)->CallVoidMethod(env, tool, mid, jarg);
	(*env)->DeleteLocalRef(env, jarg);
	failed(env, name);
}

/* Calls a String method with arg, or with no argument when arg is NULL. */
static char *call_string(JNIEnv *env, jmethodID mid, const char *name, const char *arg) {
	jstring jarg = arg ? to_java(env, arg) : NULL;
	jstring ret = arg ? (*env)->CallObjectMethod(env, tool, mid, jarg)
			: (*env)->CallObjectMethod(env, tool, mid);
	if (jarg) (*env)->DeleteLocalRef(env, jarg);
	if (failed(env, name)) return NULL;
	char *s = from_java(env, ret);
	(*env)->DeleteLocalRef(env, ret);
	return s;
}

/* ---- socket helpers ---- */

static int make_address(struct sockaddr_in *addr, const char *ip, int port) {
	memset(addr, 0, sizeof *addr);
	addr->sin_family = AF_INET;
	addr->sin_port = htons(port);
	if (ip == NULL) {
		addr->sin_addr.s_addr = htonl(INADDR_ANY);
		return 0;
	}
	return inet_pton(AF_INET, ip, &addr->sin_addr) == 1 ? 0 : -1;
}

/* A socket bound to all addresses on port, listening when it is TCP; -1 on failure. */
static int bound_socket(JNIEnv *env, int type, int port) {
	struct sockaddr_in addr;
	int one = 1;
	int fd = socket(AF_INET, type, 0);
	make_address(&addr, NULL, port);
	if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) < 0
			|| bind(fd, (struct sockaddr *)&addr, sizeof addr) < 0
			|| (type == SOCK_STREAM && listen(fd, MAX_CLIENTS) < 0)) {
		log_msg(env, "port %d: %s", port, strerror(errno));
		if (fd >= 0) close(fd);
		return -1;
	}
	return fd;
}

static int readable(int fd, int ms) {
	struct pollfd p = { fd, POLLIN, 0 };
	return poll(&p, 1, ms) > 0;
}

static long now_ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

static int send_all(int fd, const char *data, size_t len) {
	while (len > 0) {
		ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR) continue;
		if (n <= 0) return -1;
		data += n;
		len -= n;
	}
	return 0;
}

/* Writes msg and its '\n' in one piece, so that Nagle's algorithm holds nothing back. */
static int send_line(int fd, const char *msg) {
	size_t len = strlen(msg);
	char *line = malloc(len + 1);
	memcpy(line, msg, len);
	line[len] = '\n';
	int rc = send_all(fd, line, len + 1);
	free(line);
	return rc;
}

/* Hands each '\n'-ended message to handle until the peer closes or fd is shut down. */
static void read_lines(JNIEnv *env, int fd, LineHandler handle) {
	char chunk[4096];
	char *buf = NULL;
	size_t len = 0;
	for (;;) {
		ssize_t n = recv(fd, chunk, sizeof chunk, 0);
		if (n < 0 && errno == EINTR) continue;
		if (n <= 0) break;
		buf = realloc(buf, len + n);
		memcpy(buf + len, chunk, n);
		len += n;
		char *start = buf, *end;
		while ((end = memchr(start, '\n', len - (start - buf))) != NULL) {
			*end = '\0';
			if (*start) handle(env, fd, start);
			start = end + 1;
		}
		len -= start - buf;
		memmove(buf, start, len);
	}
	free(buf);
}

static int start_thread(JNIEnv *env, pthread_t *thread, void *(*run)(void *), void *arg) {
	int rc = pthread_create(thread, NULL, run, arg);
	if (rc != 0) log_msg(env, "thread: %s", strerror(rc));
	return rc;
}

/* ---- box side: the servers ---- */

static void start_server(JNIEnv *env, jobject thiz, Server *server) {
	remember(env, thiz);
	if (server->on) return;
	server->fd = bound_socket(env, server->type, server->port);
	if (server->fd < 0) return;
	server->on = 1;
	if (start_thread(env, &server->thread, server->loop, NULL) != 0) {
		server->on = 0;
		close(server->fd);
		return;
	}
	log_msg(env, "%s server started on port %d", server->name, server->port);
}

/* Returns 0 when the server was not running. */
static int close_server(Server *server) {
	if (!server->on) return 0;
	server->on = 0;
	pthread_join(server->thread, NULL);
	close(server->fd);
	server->fd = -1;
	return 1;
}

static void answer_discovery(JNIEnv *env, struct sockaddr_in *from, socklen_t len) {
	char *name = call_string(env, host_mid, "getHostName", NULL);
	char *reply = malloc(strlen(HOST_PREFIX) + (name ? strlen(name) : 0) + 1);
	sprintf(reply, "%s%s", HOST_PREFIX, name ? name : "");
	sendto(udp_server.fd, reply, strlen(reply), 0, (struct sockaddr *)from, len);
	free(reply);
	free(name);
}

static void *udp_server_loop(void *arg) {
	JNIEnv *env = attach();
	char msg[512];
	while (udp_server.on) {
		struct sockaddr_in from;
		socklen_t len = sizeof from;
		if (!readable(udp_server.fd, POLL_MS)) continue;
		if (recvfrom(udp_server.fd, msg, sizeof msg, 0, (struct sockaddr *)&from, &len) >= 0) {
			answer_discovery(env, &from, len);
		}
	}
	detach();
	return NULL;
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeStartUdpServer(
		JNIEnv *env, jobject thiz) {
	start_server(env, thiz, &udp_server);
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeCloseUDPServer(
		JNIEnv *env, jobject thiz) {
	if (close_server(&udp_server)) log_msg(env, "UDP server closed");
}

/* ---- box side: TCP clients ---- */

static void reply_line(JNIEnv *env, int fd, char *line) {
	char *reply = call_string(env, reply_mid, "replyTCPClient4Server", line);
	if (reply == NULL) return;
	pthread_mutex_lock(&server_lock);
	int rc = send_line(fd, reply);
	pthread_mutex_unlock(&server_lock);
	if (rc < 0) log_msg(env, "reply: %s", strerror(errno));
	free(reply);
}

static void forget_client(int fd) {
	pthread_mutex_lock(&server_lock);
	for (int i = 0; i < client_count; i++) {
		if (clients[i] == fd) clients[i] = clients[--client_count];
	}
	close(fd);
	client_threads--;
	pthread_cond_broadcast(&clients_gone);
	pthread_mutex_unlock(&server_lock);
}

static void *serve_client(void *arg) {
	int fd = (int)(intptr_t)arg;
	JNIEnv *env = attach();
	read_lines(env, fd, reply_line);
	log_msg(env, "client left");
	forget_client(fd);
	detach();
	return NULL;
}

static void add_client(JNIEnv *env, int fd) {
	pthread_t thread;
	pthread_mutex_lock(&server_lock);
	int full = client_count == MAX_CLIENTS;
	if (!full) {
		clients[client_count++] = fd;
		client_threads++;
	}
	pthread_mutex_unlock(&server_lock);
	if (full || start_thread(env, &thread, serve_client, (void *)(intptr_t)fd) != 0) {
		log_msg(env, "client refused");
		if (!full) forget_client(fd); else close(fd);
		return;
	}
	pthread_detach(thread);
	log_msg(env, "client connected");
}

static void *tcp_server_loop(void *arg) {
	JNIEnv *env = attach();
	while (tcp_server.on) {
		if (!readable(tcp_server.fd, POLL_MS)) continue;
		int fd = accept(tcp_server.fd, NULL, NULL);
		if (fd >= 0) add_client(env, fd);
	}
	detach();
	return NULL;
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeStartTcpServer(
		JNIEnv *env, jobject thiz) {
	start_server(env, thiz, &tcp_server);
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeCloseTCPServer(
		JNIEnv *env, jobject thiz) {
	if (!close_server(&tcp_server)) return;
	pthread_mutex_lock(&server_lock);
	for (int i = 0; i < client_count; i++) shutdown(clients[i], SHUT_RDWR);
	while (client_threads > 0) pthread_cond_wait(&clients_gone, &server_lock);
	pthread_mutex_unlock(&server_lock);
	log_msg(env, "TCP server closed");
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeNotifyAllTCPClient(
		JNIEnv *env, jobject thiz, jstring jmsg) {
	remember(env, thiz);
	char *msg = from_java(env, jmsg);
	int lost = 0;
	if (msg == NULL) return;
	pthread_mutex_lock(&server_lock);
	for (int i = 0; i < client_count; i++) {
		if (send_line(clients[i], msg) < 0) lost++;
	}
	pthread_mutex_unlock(&server_lock);
	if (lost) log_msg(env, "notify failed for %d clients", lost);
	free(msg);
}

/* ---- phone side: UDP search ---- */

static void report_host(JNIEnv *env, char *answer, struct sockaddr_in *from) {
	char ip[INET_ADDRSTRLEN];
	if (strncmp(answer, HOST_PREFIX, strlen(HOST_PREFIX)) != 0) return;
	inet_ntop(AF_INET, &from->sin_addr, ip, sizeof ip);
	char *info = malloc(strlen(ip) + strlen(answer) + 5);
	sprintf(info, "ip=%s;%s", ip, answer);
	call_void(env, info_mid, "onGetUDPServerInfo4Client", info);
	free(info);
}

static void *search_loop(void *arg) {
	JNIEnv *env = attach();
	char answer[512];
	long end = now_ms() + SEARCH_MS;
	while (search_on && now_ms() < end) {
		struct sockaddr_in from;
		socklen_t len = sizeof from;
		if (!readable(search_fd, POLL_MS)) continue;
		ssize_t n = recvfrom(search_fd, answer, sizeof answer - 1, 0, (struct sockaddr *)&from, &len);
		if (n < 0) continue;
		answer[n] = '\0';
		report_host(env, answer, &from);
	}
	detach();
	return NULL;
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeCloseUDPClient(
		JNIEnv *env, jobject thiz) {
	if (search_fd < 0) return;
	search_on = 0;
	pthread_join(search_thread, NULL);
	close(search_fd);
	search_fd = -1;
}

static void search(JNIEnv *env, jobject thiz, const char *ip, jstring jmsg) {
	struct sockaddr_in addr;
	int one = 1;
	Java_com_dravefen_net_socket_SocketNativeTool_nativeCloseUDPClient(env, thiz);
	char *msg = from_java(env, jmsg);
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (fd < 0 || make_address(&addr, ip, UDP_PORT) < 0
			|| setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &one, sizeof one) < 0
			|| sendto(fd, msg ? msg : "", msg ? strlen(msg) : 0, 0, (struct sockaddr *)&addr, sizeof addr) < 0) {
		log_msg(env, "search %s: %s", ip ? ip : "", strerror(errno));
		if (fd >= 0) close(fd);
		free(msg);
		return;
	}
	free(msg);
	search_fd = fd;
	search_on = 1;
	if (start_thread(env, &search_thread, search_loop, NULL) != 0) {
		close(fd);
		search_fd = -1;
	}
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeStartUdpClient(
		JNIEnv *env, jobject thiz, jstring jmsg) {
	remember(env, thiz);
	const char *broadcast = getenv("NET_BROADCAST_ADDRESS");
	search(env, thiz, broadcast ? broadcast : "255.255.255.255", jmsg);
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeStartUdpClient2(
		JNIEnv *env, jobject thiz, jstring jip, jstring jmsg) {
	remember(env, thiz);
	char *ip = from_java(env, jip);
	search(env, thiz, ip, jmsg);
	free(ip);
}

/* ---- phone side: TCP client ---- */

static void notify_line(JNIEnv *env, int fd, char *line) {
	call_void(env, notify_mid, "onNotify4Client", line);
}

/* Ends the connecting state; the first message goes out before any request that waited. */
static void connected(JNIEnv *env, Request *req, int ok) {
	int err = errno;
	pthread_mutex_lock(&conn_lock);
	if (ok && req->msg && send_line(req->fd, req->msg) < 0) {
		ok = 0;
		err = errno;
	}
	if (!ok) {
		close(req->fd);
		conn_fd = -1;
	}
	connecting = 0;
	pthread_cond_broadcast(&connect_done);
	pthread_mutex_unlock(&conn_lock);
	if (ok) log_msg(env, "connected to %s", req->ip);
	else log_msg(env, "connect %s: %s", req->ip, strerror(err));
}

static void *client_loop(void *arg) {
	Request *req = arg;
	struct sockaddr_in addr;
	JNIEnv *env = attach();
	int ok = make_address(&addr, req->ip, TCP_PORT) == 0
			&& connect(req->fd, (struct sockaddr *)&addr, sizeof addr) == 0;
	connected(env, req, ok);
	if (ok) {
		read_lines(env, req->fd, notify_line);
		pthread_mutex_lock(&conn_lock);
		close(req->fd);
		conn_fd = -1;
		pthread_mutex_unlock(&conn_lock);
		log_msg(env, "disconnected from %s", req->ip);
	}
	free(req->ip);
	free(req->msg);
	free(req);
	detach();
	return NULL;
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeCloseTCPClient(
		JNIEnv *env, jobject thiz) {
	if (!conn_started) return;
	pthread_mutex_lock(&conn_lock);
	if (conn_fd >= 0) shutdown(conn_fd, SHUT_RDWR);
	pthread_mutex_unlock(&conn_lock);
	pthread_join(conn_thread, NULL);
	conn_started = 0;
}

JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeStartTcpClient(
		JNIEnv *env, jobject thiz, jstring jip, jstring jmsg) {
	remember(env, thiz);
	Java_com_dravefen_net_socket_SocketNativeTool_nativeCloseTCPClient(env, thiz);
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0) {
		log_msg(env, "socket: %s", strerror(errno));
		return;
	}
	Request *req = malloc(sizeof *req);
	req->ip = from_java(env, jip);
	req->msg = from_java(env, jmsg);
	req->fd = fd;
	pthread_mutex_lock(&conn_lock);
	conn_fd = fd;
	connecting = 1;
	pthread_mutex_unlock(&conn_lock);
	conn_started = start_thread(env, &conn_thread, client_loop, req) == 0;
	if (!conn_started) {
		connected(env, req, 0);
		free(req->ip);
		free(req->msg);
		free(req);
	}
}

/* Waits while a connection is being made, so a request follows the first message. */
JNIEXPORT void JNICALL Java_com_dravefen_net_socket_SocketNativeTool_nativeSendTCPClientMsg(
		JNIEnv *env, jobject thiz, jstring jmsg) {
	remember(env, thiz);
	char *msg = from_java(env, jmsg);
	if (msg == NULL) return;
	pthread_mutex_lock(&conn_lock);
	while (connecting) pthread_cond_wait(&connect_done, &conn_lock);
	const char *error = conn_fd < 0 ? "not connected" : send_line(conn_fd, msg) < 0 ? strerror(errno) : NULL;
	pthread_mutex_unlock(&conn_lock);
	if (error) log_msg(env, "send: %s", error);
	free(msg);
}
