package com.kt.speed.processor;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ProcessorFactory implements ApplicationContextAware {
    private ApplicationContext ctx;
    
    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }
    
    /**
     * Processor ID로 Processor instance를 생성하여 반환합니다. 
     * 
     * @param processorName Processor ID
     * @return Processor instance
     */
    public Processor getProcessor(String processorName) {
    	if (!containsProcessor(processorName))
        	return null;
    	
        try {
        	return ctx.getBean(processorName, Processor.class);
        	
        } catch (NoSuchBeanDefinitionException e) {
        	// 해당 하는 processor 없음
            return null;
        }
    }

    /**
     * String ProcessorID로 이미 정의된 processor의 유무를 확인합니다.
     * 
     * @param processorName ProcessorID
     * @return ProcessorExists
     */
    public boolean containsProcessor(String processorName) {
    	return ctx.containsBeanDefinition(processorName);
    }
}
