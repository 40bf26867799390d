/*
 * Base for API documentation configuration. Subclasses call createDocket once per group to get an
 * OpenAPI 3 Docket that lists only the handlers under one package. It combines the servlet context
 * path from the server settings with the knife4j extensions built for that group name.
 */
package com.dortera.yst.core.common;

import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;

import org.springframework.boot.autoconfigure.web.ServerProperties;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * 接口文档配置基类
 */
public abstract class BaseSwaggerConfig {

    private final OpenApiExtensionResolver openApiExtensionResolver;
    private final ServerProperties serverProperties;

    protected BaseSwaggerConfig(OpenApiExtensionResolver openApiExtensionResolver, ServerProperties serverProperties) {
        this.openApiExtensionResolver = openApiExtensionResolver;
        this.serverProperties = serverProperties;
    }

    /**
     * 创建分组的Docket
     *
     * @param groupName   分组名称
     * @param basePackage 接口所在包
     */
    protected Docket createDocket(String groupName, String basePackage) {
        // A null context path falls back to "/", so the path mapping always has a value.
        String contextPath = serverProperties.getServlet().getContextPath();
        // The group name serves as the page title and as the key for the knife4j extensions; every
        // path under the package is included.
        return new Docket(DocumentationType.OAS_30)
                .groupName(groupName)
                .apiInfo(new ApiInfoBuilder().title(groupName).build())
                .pathMapping(contextPath == null ? "/" : contextPath)
                .select().apis(RequestHandlerSelectors.basePackage(basePackage)).paths(PathSelectors.any()).build()
                .extensions(openApiExtensionResolver.buildExtensions(groupName));
    }
}
