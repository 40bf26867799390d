/*
 * Creates Flyway migration objects, either on the DataSource given at construction with locations
 * taken from FlywayCloudtProperties, or on a caller-supplied DataSource with explicit locations.
 * Every variant enables baselineOnMigrate, so a non-empty schema with no history table is
 * baselined instead of rejected. These methods only configure and load a Flyway; none of them runs
 * a migration.
 */
package com.dortera.cloudt.context.flyway;

import cn.hutool.core.lang.Assert;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.Location;

public class FlywayBuilder {
    private static final Logger log = LogManager.getLogger(FlywayBuilder.class);

    private final DataSource dataSource;
    private final FlywayCloudtProperties properties;

    public FlywayBuilder(DataSource dataSource, FlywayCloudtProperties properties) {
        this.dataSource = dataSource;
        this.properties = properties;
    }

    /**
     * Uses the system location from properties, and hutool's Assert.notBlank throws
     * IllegalArgumentException when it is null or blank. No schema is set, so Flyway works in the
     * connection's default schema.
     */
    Flyway createFlywayForSys() {
        return Flyway.configure()
                .dataSource(dataSource)
                .baselineOnMigrate(true)
                .locations(Assert.notBlank(properties.getLocationSys()))
                .load();
    }

    /**
     * The tenant location is passed without a check, and the given schema becomes Flyway's default
     * schema and holds its history table, so each tenant schema keeps its own migration record.
     */
    public Flyway createFlywayForTenant(String schema) {
        return Flyway.configure()
                .dataSource(dataSource)
                .baselineOnMigrate(true)
                .locations(properties.getLocationTenant())
                .schemas(schema)
                .load();
    }

    /**
     * Flyway parses these location strings itself, while the Location overload below passes its
     * values on as already built.
     */
    public Flyway createFlyway(DataSource dataSource, String schema, String... locations) {
        return Flyway.configure()
                .dataSource(dataSource)
                .baselineOnMigrate(true)
                .locations(locations)
                .schemas(schema)
                .load();
    }

    public Flyway createFlyway(DataSource dataSource, String schema, Location... locations) {
        return Flyway.configure()
                .dataSource(dataSource)
                .baselineOnMigrate(true)
                .locations(locations)
                .schemas(schema)
                .load();
    }
}
