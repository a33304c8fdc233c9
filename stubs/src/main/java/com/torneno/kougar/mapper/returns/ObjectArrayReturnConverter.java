// Stand-in for the process engine's array return converter (a host, not rebuilt).
package com.torneno.kougar.mapper.returns;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Turns an engine result into an array of the wanted type. The result is an array or collection
 * whose elements are either already of the component type, or maps of property name to value that
 * are copied onto a new instance of it (through its bean setters and fields).
 */
public class ObjectArrayReturnConverter {

  public Object convert(Class<?> targetType, Object result, ReturnConversionMap returnConversionMap) {
    if (!targetType.isArray()) {
      throw new IllegalArgumentException("Not an array type: " + targetType.getName());
    }
    Class<?> componentType = targetType.getComponentType();
    if (result == null) {
      return Array.newInstance(componentType, 0);
    }
    Object[] elements;
    if (result instanceof Collection) {
      elements = ((Collection<?>) result).toArray();
    } else if (result.getClass().isArray()) {
      elements = new Object[Array.getLength(result)];
      for (int i = 0; i < elements.length; i++) {
        elements[i] = Array.get(result, i);
      }
    } else {
      elements = new Object[] {result};
    }
    Object array = Array.newInstance(componentType, elements.length);
    for (int i = 0; i < elements.length; i++) {
      Array.set(array, i, convertElement(componentType, elements[i]));
    }
    return array;
  }

  private Object convertElement(Class<?> componentType, Object element) {
    if (element == null || componentType.isInstance(element)) {
      return element;
    }
    if (element instanceof Map) {
      Object bean = BeanUtils.instantiateClass(componentType);
      BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
      org.springframework.beans.DirectFieldAccessor fields = new org.springframework.beans.DirectFieldAccessor(bean);
      for (Map.Entry<?, ?> e : ((Map<?, ?>) element).entrySet()) {
        String name = String.valueOf(e.getKey());
        if (wrapper.isWritableProperty(name)) {
          wrapper.setPropertyValue(name, e.getValue());
        } else {
          fields.setPropertyValue(name, e.getValue());
        }
      }
      return bean;
    }
    throw new IllegalArgumentException("Cannot convert " + element.getClass().getName() + " to " + componentType.getName());
  }
}
