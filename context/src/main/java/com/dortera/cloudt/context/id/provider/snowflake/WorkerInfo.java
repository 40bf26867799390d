/*
 * Pairs the data center id and worker id given to a snowflake generator.
 */
package com.dortera.cloudt.context.id.provider.snowflake;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WorkerInfo {

    private Long dataCenterId;

    private Long workerId;
}
