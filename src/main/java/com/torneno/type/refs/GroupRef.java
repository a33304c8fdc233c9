package com.torneno.type.refs;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A reference to a group by its RDBMS id and uuid; in XML, its {@code id} and {@code uuid}.
 */
@XmlJavaTypeAdapter(GroupRefImpl.XmlAdapter.class)
public interface GroupRef extends Ref<Long, String>, Serializable {
}
