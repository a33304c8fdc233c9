// Stand-in for the platform's expression engine (a host, not rebuilt).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.reaction.ReactionFunction;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Fills the {@link FunctionRepository} once the context's singletons exist: the functions of every
 * FunctionSupplier bean, every ReactionFunction bean under its key, and every eagerly created
 * Function bean under its class's FN_ID (or FN_NAME, else the bean name). A lazy Function bean is
 * left alone: it is made on demand, often by looking the repository up itself.
 */
public class SpringFunctionRepositoryLoader implements BeanFactoryAware, SmartInitializingSingleton {
    private static final Logger LOG = Logger.getLogger(SpringFunctionRepositoryLoader.class);

    private ConfigurableListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
    }

    @Override
    public void afterSingletonsInstantiated() {
        int functions = 0;
        for (FunctionSupplier supplier : beanFactory.getBeansOfType(FunctionSupplier.class).values()) {
            for (Map.Entry<Id, Function> e : supplier.getFunctions().entrySet()) {
                FunctionRepository.register(e.getKey(), e.getValue());
                functions++;
            }
        }
        for (String name : beanFactory.getBeanNamesForType(Function.class, false, false)) {
            if (beanFactory.containsBeanDefinition(name) && beanFactory.getBeanDefinition(name).isLazyInit()) {
                continue;
            }
            Function fn = beanFactory.getBean(name, Function.class);
            FunctionRepository.register(idOf(fn, name), fn);
            functions++;
        }
        int reactions = 0;
        for (ReactionFunction reaction : beanFactory.getBeansOfType(ReactionFunction.class).values()) {
            FunctionRepository.registerReaction(reaction);
            reactions++;
        }
        LOG.info("Function repository filled from Spring: " + functions + " functions, " + reactions + " reactions");
    }

    static Id idOf(Function fn, String beanName) {
        Object id = staticField(fn.getClass(), "FN_ID");
        if (id instanceof Id) {
            return (Id) id;
        }
        Object name = staticField(fn.getClass(), "FN_NAME");
        return new Id(Domain.SYS, name instanceof String ? (String) name : beanName);
    }

    private static Object staticField(Class<?> cls, String fieldName) {
        try {
            Field f = cls.getDeclaredField(fieldName);
            if (!Modifier.isStatic(f.getModifiers())) {
                return null;
            }
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
