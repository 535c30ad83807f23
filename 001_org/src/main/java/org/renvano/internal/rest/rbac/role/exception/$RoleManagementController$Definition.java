package org.renvano.internal.rest.rbac.role.exception;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinition$MethodOrFieldReference;
import io.micronaut.context.AbstractInitializableBeanDefinition$MethodReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;
import io.micronaut.security.utils.SecurityService;

import java.util.Optional;

import org.renvano.internal.rbac.roles.RoleManagement;

/**
 * Bean definition for the {@link RoleManagementController} controller.
 */
@Generated
class $RoleManagementController$Definition extends AbstractInitializableBeanDefinition<RoleManagementController> implements BeanFactory<RoleManagementController> {

    private static final AbstractInitializableBeanDefinition$MethodOrFieldReference $CONSTRUCTOR = new AbstractInitializableBeanDefinition$MethodReference(RoleManagementController.class, "<init>", new Argument[]{Argument.of(RoleManagement.class,"roleManagement"),Argument.of(SecurityService.class,"securityService")}, null, false);

    /**
     * Builds the bean.
     *
     * @param resolutionContext The resolution context
     * @param context The context
     * @param definition The bean definition
     *
     * @return The built bean
     */
    public Object build(BeanResolutionContext resolutionContext, BeanContext context, BeanDefinition definition) {
        return injectBean(resolutionContext, context, new RoleManagementController(
            (RoleManagement) super.getBeanForConstructorArgument(resolutionContext, context, 0, null)
            ,(SecurityService) super.getBeanForConstructorArgument(resolutionContext, context, 1, null)
            ));
    }

    /**
     * Injects the bean.
     *
     * @param resolutionContext The resolution context
     * @param context The context
     * @param bean The bean
     *
     * @return The built bean
     */
    @Override
    protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
        RoleManagementController beanCasted = (RoleManagementController) bean;
        return super.injectBean(resolutionContext, context, bean);
    }

    /**
     * Default constructor.
     */
    public $RoleManagementController$Definition() {
        this(RoleManagementController.class, $CONSTRUCTOR);
    }

    /**
     * Constructor - invoked by subtypes.
     * @param beanType The bean type
     * @param constructor The constructor
     */
    protected $RoleManagementController$Definition(Class beanType, AbstractInitializableBeanDefinition$MethodOrFieldReference constructor) {
        super(
            beanType,
            constructor, 
            $RoleManagementController$Definition$Reference.$ANNOTATION_METADATA,
            null,
            null,
            null,
            new $RoleManagementController$Definition$Exec(),
            null,
            Optional.empty(),
            false,
            false,
            false,
            true,
            false,
            false,
            false,
            false
        );
    }
}
