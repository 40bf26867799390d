/*
 * Answers only the naming requests of the Nacos 2.x gRPC protocol, from memory and on loopback at
 * the given port plus 1000. Unlike a real Nacos server, it keeps nothing once the process ends and
 * serves no configuration.
 */
package com.dortera.cloudt.stubs.nacos;

import com.alibaba.nacos.api.grpc.auto.BiRequestStreamGrpc;
import com.alibaba.nacos.api.grpc.auto.Payload;
import com.alibaba.nacos.api.grpc.auto.RequestGrpc;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.ServiceInfo;
import com.alibaba.nacos.api.naming.remote.request.AbstractNamingRequest;
import com.alibaba.nacos.api.naming.remote.request.BatchInstanceRequest;
import com.alibaba.nacos.api.naming.remote.request.InstanceRequest;
import com.alibaba.nacos.api.naming.remote.request.NotifySubscriberRequest;
import com.alibaba.nacos.api.naming.remote.request.ServiceListRequest;
import com.alibaba.nacos.api.naming.remote.request.ServiceQueryRequest;
import com.alibaba.nacos.api.naming.remote.request.SubscribeServiceRequest;
import com.alibaba.nacos.api.naming.remote.response.BatchInstanceResponse;
import com.alibaba.nacos.api.naming.remote.response.InstanceResponse;
import com.alibaba.nacos.api.naming.remote.response.QueryServiceResponse;
import com.alibaba.nacos.api.naming.remote.response.ServiceListResponse;
import com.alibaba.nacos.api.naming.remote.response.SubscribeServiceResponse;
import com.alibaba.nacos.api.naming.utils.NamingUtils;
import com.alibaba.nacos.api.remote.request.HealthCheckRequest;
import com.alibaba.nacos.api.remote.request.Request;
import com.alibaba.nacos.api.remote.request.ServerCheckRequest;
import com.alibaba.nacos.api.remote.response.ErrorResponse;
import com.alibaba.nacos.api.remote.response.HealthCheckResponse;
import com.alibaba.nacos.api.remote.response.Response;
import com.alibaba.nacos.api.remote.response.ServerCheckResponse;
import com.alibaba.nacos.common.remote.PayloadRegistry;
import com.alibaba.nacos.common.remote.client.grpc.GrpcUtils;
import com.alibaba.nacos.common.utils.StringUtils;
import com.alibaba.nacos.shaded.io.grpc.Context;
import com.alibaba.nacos.shaded.io.grpc.Contexts;
import com.alibaba.nacos.shaded.io.grpc.Grpc;
import com.alibaba.nacos.shaded.io.grpc.Metadata;
import com.alibaba.nacos.shaded.io.grpc.Server;
import com.alibaba.nacos.shaded.io.grpc.ServerCall;
import com.alibaba.nacos.shaded.io.grpc.ServerCallHandler;
import com.alibaba.nacos.shaded.io.grpc.ServerInterceptor;
import com.alibaba.nacos.shaded.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import com.alibaba.nacos.shaded.io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the Nacos naming server (no Nacos server can be had here), for nacos-client 2.x over its gRPC protocol
 * on port + 1000 (8848 → 9848): server and health checks, connection setup, register/deregister (single and batch),
 * subscribe with pushes on the bi-stream, query, service list. Ephemeral instances are held in memory per client
 * connection and dropped when it closes. Built on the nacos-api classes and the shaded grpc-java nacos-client ships.
 */
public class NacosStandIn {

    private static final Logger log = LogManager.getLogger(NacosStandIn.class);
    private static final Context.Key<String> CONN = Context.key("conn");
    private static Server server;

    record Svc(String ns, String group, String name) {
    }

    record Sub(String conn, Svc svc, String clusters) {
    }

    /** per service: the instances each connection publishes */
    private final Map<Svc, Map<String, List<Instance>>> services = new ConcurrentHashMap<>();
    private final Map<String, StreamObserver<Payload>> streams = new ConcurrentHashMap<>();
    private final Set<Sub> subs = ConcurrentHashMap.newKeySet();
    private final AtomicLong pushId = new AtomicLong();

    public static void main(String[] args) throws InterruptedException {
        if (!start(args.length > 0 ? Integer.parseInt(args[0]) : 8848)) {
            System.exit(1);
        }
        server.awaitTermination();
    }

    /** Starts the stand-in in this JVM unless the port (+1000) is taken; true when it started here. */
    public static synchronized boolean start(int port) {
        if (server != null) {
            return false;
        }
        PayloadRegistry.init();
        NacosStandIn s = new NacosStandIn();
        // Binds the loopback address only, so unlike a real Nacos server, which listens on all
        // interfaces, it cannot be reached from other hosts.
        Server srv = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port + 1000))
                .addService(s.new Unary()).addService(s.new Stream()).intercept(new ServerInterceptor() {
                    @Override
                    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                                       ServerCallHandler<Q, R> next) {
                        String conn = String.valueOf(call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR));
                        return Contexts.interceptCall(Context.current().withValue(CONN, conn), call, headers, next);
                    }
                }).build();
        try {
            server = srv.start();
        } catch (IOException e) {
            log.warn("Nacos stand-in not started, port {} is taken: {}", port + 1000, e.getMessage());
            return false;
        }
        log.info("Nacos stand-in listening on 127.0.0.1:{} (gRPC of Nacos address 127.0.0.1:{})", port + 1000, port);
        return true;
    }

    class Unary extends RequestGrpc.RequestImplBase {
        @Override
        public void request(Payload payload, StreamObserver<Payload> out) {
            Request req = (Request) GrpcUtils.parse(payload);
            Response res;
            try {
                res = handle(req, CONN.get());
            } catch (RuntimeException e) {
                res = ErrorResponse.build(e);
            }
            res.setRequestId(req.getRequestId());
            out.onNext(GrpcUtils.convert(res));
            out.onCompleted();
        }
    }

    class Stream extends BiRequestStreamGrpc.BiRequestStreamImplBase {
        @Override
        public StreamObserver<Payload> requestBiStream(StreamObserver<Payload> out) {
            String conn = CONN.get();
            streams.put(conn, out);
            return new StreamObserver<>() {
                @Override
                public void onNext(Payload p) {
                    // ConnectionSetupRequest and the client's answers to pushes: nothing to do
                }

                @Override
                public void onError(Throwable t) {
                    close(conn);
                }

                @Override
                public void onCompleted() {
                    close(conn);
                    synchronized (out) {
                        out.onCompleted();
                    }
                }
            };
        }
    }

    private Response handle(Request req, String conn) {
        if (req instanceof ServerCheckRequest) {
            return new ServerCheckResponse(conn, false);
        }
        if (req instanceof HealthCheckRequest) {
            return new HealthCheckResponse();
        }
        if (req instanceof InstanceRequest r) {
            publish(conn, svc(r), "registerInstance".equals(r.getType()) ? List.of(r.getInstance()) : null);
            return new InstanceResponse(r.getType());
        }
        if (req instanceof BatchInstanceRequest r) {
            publish(conn, svc(r), r.getInstances());
            return new BatchInstanceResponse(r.getType());
        }
        if (req instanceof SubscribeServiceRequest r) {
            Sub sub = new Sub(conn, svc(r), r.getClusters());
            if (r.isSubscribe()) {
                subs.add(sub);
            } else {
                subs.remove(sub);
            }
            return new SubscribeServiceResponse(200, "success", info(sub.svc(), sub.clusters()));
        }
        if (req instanceof ServiceQueryRequest r) {
            return QueryServiceResponse.buildSuccessResponse(info(svc(r), r.getCluster()));
        }
        if (req instanceof ServiceListRequest r) {
            Svc of = svc(r);
            List<String> names = services.entrySet().stream().filter(e -> !e.getValue().isEmpty()
                            && e.getKey().ns().equals(of.ns()) && e.getKey().group().equals(of.group()))
                    .map(e -> e.getKey().name()).sorted().collect(Collectors.toList());
            return ServiceListResponse.buildSuccessResponse(names.size(), names.stream()
                    .skip((long) Math.max(r.getPageNo() - 1, 0) * r.getPageSize()).limit(r.getPageSize())
                    .collect(Collectors.toList()));
        }
        // Any other request, such as the configuration requests a real Nacos server also answers
        // on this port, gets a 501 error response here instead.
        log.warn("not served: {}", req);
        return ErrorResponse.build(501, "Nacos stand-in does not serve " + req.getClass().getSimpleName());
    }

    private static Svc svc(AbstractNamingRequest r) {
        return new Svc(StringUtils.defaultIfBlank(r.getNamespace(), "public"), r.getGroupName(), r.getServiceName());
    }

    /** the connection's instances of the service become {@code list} (null: none) */
    private void publish(String conn, Svc svc, List<Instance> list) {
        Map<String, List<Instance>> byConn = services.computeIfAbsent(svc, k -> new ConcurrentHashMap<>());
        String grouped = NamingUtils.getGroupedName(svc.name(), svc.group());
        if (list == null) {
            byConn.remove(conn);
        } else {
            for (Instance i : list) {
                i.setServiceName(grouped);
                i.setClusterName(StringUtils.defaultIfBlank(i.getClusterName(), "DEFAULT"));
                i.setInstanceId(i.getIp() + "#" + i.getPort() + "#" + i.getClusterName() + "#" + grouped);
            }
            byConn.put(conn, list);
        }
        log.info("{} {}: {}", svc.ns(), grouped, list == null ? "deregistered by " + conn : list);
        push(svc);
    }

    private ServiceInfo info(Svc svc, String clusters) {
        ServiceInfo info = new ServiceInfo(svc.name(), clusters);
        info.setGroupName(svc.group());
        info.setLastRefTime(System.currentTimeMillis());
        List<String> only = StringUtils.isBlank(clusters) ? List.of() : Arrays.asList(clusters.split(","));
        services.getOrDefault(svc, Map.of()).values().forEach(l -> l.stream()
                .filter(i -> only.isEmpty() || only.contains(i.getClusterName())).forEach(info::addHost));
        return info;
    }

    private void push(Svc svc) {
        for (Sub sub : subs) {
            StreamObserver<Payload> out = streams.get(sub.conn());
            if (out == null || !sub.svc().equals(svc)) {
                continue;
            }
            NotifySubscriberRequest req = NotifySubscriberRequest.buildNotifySubscriberRequest(info(svc, sub.clusters()));
            req.setRequestId(String.valueOf(pushId.incrementAndGet()));
            try {
                synchronized (out) {
                    out.onNext(GrpcUtils.convert(req));
                }
            } catch (RuntimeException e) {
                log.warn("push to {} failed: {}", sub.conn(), e.getMessage());
            }
        }
    }

    private void close(String conn) {
        streams.remove(conn);
        subs.removeIf(s -> s.conn().equals(conn));
        services.forEach((svc, byConn) -> {
            if (byConn.remove(conn) != null) {
                push(svc);
            }
        });
    }
}
