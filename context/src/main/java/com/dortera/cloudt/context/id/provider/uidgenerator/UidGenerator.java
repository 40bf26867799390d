/*
 * Contract for producing a long UID and turning a UID back into readable text.
 */
package com.dortera.cloudt.context.id.provider.uidgenerator;

import com.dortera.cloudt.context.id.provider.uidgenerator.exception.UidGenerateException;

public interface UidGenerator {

    /** 生成uid */
    long getUID() throws UidGenerateException;

    /** 解析uid，得到单元信息 */
    String parseUID(long uid);

}
