// Start of the stand-ins beside the application: the Nacos naming server, WeChat's sign-in API, and the messenger and org services over Dubbo.
package com.dortera.cloudt.stubs;

import ch.qos.logback.classic.Level;

import com.dortera.cloudt.stubs.messenger.MessengerStandIn;
import com.dortera.cloudt.stubs.nacos.NacosStandIn;
import com.dortera.cloudt.stubs.org.OrgStandIn;
import com.dortera.cloudt.stubs.wechat.WechatStandIn;
import com.dortera.yst.coord.messenger.sender.provider.MsgCarrierDubboService;
import com.dortera.yst.supportdomain.provider.org.OrgUserEmpBuRpcService;

import java.io.IOException;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.slf4j.LoggerFactory;

public class StandIns {

    private static final Logger log = LogManager.getLogger(StandIns.class);

    /** 参数：Nacos端口（默认8848），微信接口端口（默认8850） */
    public static void main(String[] args) throws IOException {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.dubbo")).setLevel(Level.WARN);
        int nacosPort = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        if (!NacosStandIn.start(nacosPort)) {
            System.exit(1);
        }
        log.info("WeChat stand-in listening on {}", WechatStandIn.start(args.length > 1 ? Integer.parseInt(args[1]) : 8850));

        ApplicationConfig application = new ApplicationConfig("cloudt-stubs");
        application.setQosEnable(false);
        application.setRegisterMode("interface");
        RegistryConfig registry = new RegistryConfig("nacos://127.0.0.1:" + nacosPort);
        registry.setUseAsConfigCenter(false);
        registry.setUseAsMetadataCenter(false);
        DubboBootstrap.getInstance().application(application).registry(registry).protocol(new ProtocolConfig("dubbo", -1))
                .service(service(MsgCarrierDubboService.class, new MessengerStandIn()))
                .service(service(OrgUserEmpBuRpcService.class, new OrgStandIn()))
                .start().await();
    }

    private static <T> ServiceConfig<T> service(Class<T> type, T ref) {
        ServiceConfig<T> service = new ServiceConfig<>();
        service.setInterface(type);
        service.setRef(ref);
        return service;
    }
}
