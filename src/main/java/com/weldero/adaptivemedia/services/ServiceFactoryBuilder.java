/*
 * Builds a TenantServiceFactory from the XML service configuration under
 * DeliveryServiceSettings.DELIVERY_SERVICE_HOME. It collects the Service elements listed under the
 * tenant's id and fills in any missing service types from a shared default set. It then constructs
 * each listed ServiceImpl class by reflection, passing the tenant as the constructor argument. The
 * default set is taken on the first call and kept in the static defaultMap for later calls.
 * Transformer services are added afterwards per content type, from tenant settings. Parser and
 * reflection failures are logged and rethrown as DeliveryServiceException.
 */
package com.weldero.adaptivemedia.services;

import com.weldero.adaptivemedia.common.DeliveryServiceSettings;
import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;
import com.weldero.adaptivemedia.interfaces.AuditService;
import com.weldero.adaptivemedia.interfaces.CDNCacheService;
import com.weldero.adaptivemedia.interfaces.CacheService;
import com.weldero.adaptivemedia.interfaces.ContentService;
import com.weldero.adaptivemedia.interfaces.RenditionService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageManagerService;
import com.weldero.adaptivemedia.interfaces.RenditionsCleanupService;
import com.weldero.adaptivemedia.interfaces.Service;
import com.weldero.adaptivemedia.interfaces.TransformerService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ServiceFactoryBuilder class is used to build the service factory for the given tenant.
 * For a given tenant, it reads the DeliveryServiceConfiguration.xml, creates the implementation
 * for all the service interfaces and encapsulates them in TenantServiceFactory class.
 * If the tenant specific implementations are not found it uses the default service factory
 * implementation.
 *
 */
public class ServiceFactoryBuilder {
    private static Log logger = LogFactory.getLog(ServiceFactoryBuilder.class);
    /**
     * Filled only once, by the first call, and never cleared, so edits to the configuration file
     * do not reach the defaults until restart. getServiceFactory is synchronized, so only one call
     * at a time fills or reads it.
     */
    private static Map<String, Element> defaultMap ;
    static{
        // Starts empty, and the size check in getServiceFactory treats empty as not yet loaded, so
        // a configuration with no Service elements at all is scanned again on every call.
        defaultMap = new HashMap<String, Element>();

    }
    /**
     * Callers that go through getInstance share one object, so the synchronized getServiceFactory
     * locks the same monitor for all of them.
     */
    public static ServiceFactoryBuilder getInstance() {
        return InstanceBuilder.INSTANCE;
    }

    private static class InstanceBuilder {
        static ServiceFactoryBuilder INSTANCE = new ServiceFactoryBuilder();
    }

    /**
     * Returns a new factory on every call. With a null tenant, no ServiceFactory id matches, every
     * constructor receives null, and no transformer map is set. The method is synchronized so that
     * only one thread at a time fills or reads the shared defaultMap.
     */
    @SuppressWarnings("rawtypes")
    public synchronized AbstractServiceFactory getServiceFactory(Tenant tenant) throws DeliveryServiceException {

        logger.debug("<<initializeServices");

        // The file is located and parsed again on every call; only the default Service elements
        // are kept between calls.
        File servicesConfigurationFile = new File(DeliveryServiceSettings.DELIVERY_SERVICE_HOME
                + "/data/config/DeliveryServiceConfiguration.xml");
        DocumentBuilderFactory docbuilderFactory = DocumentBuilderFactory.newInstance();


        // Holds this tenant's Service elements, keyed by their type attribute; a later element
        // with the same type replaces an earlier one.
        Map<String,Element> tenantMap = new HashMap<String,Element>();
        try {
            // Do not resolve external entities while reading the configuration
            docbuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docbuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docbuilderFactory.newDocumentBuilder();
            Document serviceConfig = docBuilder.parse(servicesConfigurationFile);
            serviceConfig.getDocumentElement().normalize();

            // Finds ServiceFactory elements at any depth, in document order.
            NodeList services = serviceConfig.getElementsByTagName("ServiceFactory");

            for (int i = 0; i < services.getLength(); i++) {

                // The id attribute is matched case-insensitively against the string form of the
                // tenant id; for example, id="42" matches a tenant whose id is 42.
                String factoryId = ((Element) services.item(i)).getAttribute("id");
                if (tenant!=null && factoryId.equalsIgnoreCase(tenant.getId().toString()))
                {
                    //Get all services
                    NodeList serviceNodes = ((Element) services.item(i)).getElementsByTagName("Service");

                    // getElementsByTagName searches all descendants, so Service elements nested
                    // deeper inside this factory element are collected too.
                    for (int j = 0; j < serviceNodes.getLength(); j++) {

                        Element serviceElement = ((Element) serviceNodes.item(j));

                        String serviceType = serviceElement.getAttribute("type");
                        tenantMap.put(serviceType, serviceElement);

                    }
                }
                // Only the first ServiceFactory element visited while defaultMap is empty supplies
                // the defaults, whatever its id. For example, if a tenant's own factory comes
                // first in the file, its services become the defaults for every later tenant.
                if (defaultMap == null || defaultMap.size() == 0) {
                    //Get all services
                    NodeList serviceNodes = ((Element) services.item(i)).getElementsByTagName("Service");
                   
                    for (int j = 0; j < serviceNodes.getLength(); j++) {

                        Element serviceElement = ((Element) serviceNodes.item(j));
                        String serviceType = serviceElement.getAttribute("type");
                        defaultMap.put(serviceType, serviceElement);

                    }
                }

            }
            // Overlay step: each default type that the tenant did not define is copied in, so
            // tenant entries win per type. For example, a tenant that defines only CacheService
            // gets its own CacheService plus the default entries for all other types.
            if(tenantMap != null)
            {
                for(String key : defaultMap.keySet())
                {
                    if(tenantMap.containsKey(key))
                    {
                        continue;
                    }
                    else
                    {
                        tenantMap.put(key,defaultMap.get(key));
                    }
                }
            }
            //Get the right service factory


            TenantServiceFactory serviceFactory = new TenantServiceFactory();
            // The ServiceImpl classes of each type are constructed in document order; one failing
            // constructor aborts the whole build, and no factory is returned.
            for(String key: tenantMap.keySet())
            {
                NodeList serviceImplNodes = tenantMap.get(key).getElementsByTagName("ServiceImpl");
                List serviceImplList = new ArrayList();
                for (int k = 0; k < serviceImplNodes.getLength(); k++) {
                    String implClass = ((Element) serviceImplNodes.item(k)).getAttribute("className");
                    // Each className needs a public constructor taking a Tenant, because
                    // getConstructor finds only public constructors. The cast checks only the
                    // Service interface, and the raw list is not checked against the interface
                    // matched below.
                    Service serviceImpl = (Service) Class.forName(implClass).getConstructor(Tenant.class).newInstance(tenant);
                    serviceImplList.add(serviceImpl);
                }
                // Type attributes are compared case-insensitively with fully qualified interface
                // names, such as com.weldero.adaptivemedia.interfaces.CacheService; an interface
                // with no matching type keeps a null list in the factory.
                if (key.equalsIgnoreCase(RenditionService.class.getName())) {
                    serviceFactory.setRenditionServices(serviceImplList);
                } else if (key.equalsIgnoreCase(CacheService.class.getName())) {
                    serviceFactory.setCacheServices(serviceImplList);
                } else if (key.equalsIgnoreCase(RenditionStorageManagerService.class.getName())) {
                    serviceFactory.setStorageManagerServices(serviceImplList);
                } else if (key.equalsIgnoreCase(ContentService.class.getName())) {
                    serviceFactory.setContentServices(serviceImplList);
                } else if (key.equalsIgnoreCase(AuditService.class.getName())) {
                    serviceFactory.setAuditServices(serviceImplList);
                } else if (key.equalsIgnoreCase(RenditionsCleanupService.class.getName())) {
                    serviceFactory.setCleanupServices(serviceImplList);
                } else if (key.equalsIgnoreCase(CDNCacheService.class.getName())) {
                    serviceFactory.setCleanupCDNCacheServices(serviceImplList);
                }
            }

            // Content types come from the comma-separated contenttypes value in the asset
            // properties. Entries are not trimmed, so "image, video" yields a setting key ending
            // in a space followed by video.
            Map<String, String> properties = DeliveryServiceSettings.getProperties("asset");
            String contentTypesStr = properties.get("contenttypes");
            if(contentTypesStr != null)
            {
                String[] contentTypes = contentTypesStr.split(",");

                // Transformers are set up per tenant only: with a null tenant, or with no
                // contenttypes property, the transformer map stays null.
                if( tenant!= null && contentTypes!= null)
                {
                    Map<String, List<TransformerService>> transformerServicesMap= new HashMap<String, List<TransformerService>>();
                    for(String contentType : contentTypes)
                    { String tranformerServicesStr  = tenant.getSetting("RENDITION_TRANSFORMERS_FOR_" + contentType);
                        if(tranformerServicesStr != null)
                        {List<TransformerService> serviceImplList = new ArrayList<TransformerService>();
                            String[] transformerServices = tranformerServicesStr.split(",");
                            for(String transformerService : transformerServices)
                            {
                                // Follows the same public Tenant-constructor rule as the other
                                // services; list order follows the order in the setting.
                                TransformerService serviceImpl = (TransformerService)Class.forName(transformerService).getConstructor(Tenant.class).newInstance(tenant);
                                serviceImplList.add(serviceImpl);
                            }
                            transformerServicesMap.put(contentType,serviceImplList);
                        }

                    }
                    // The map is set even when it is empty, for example when no content type has a
                    // transformer setting.
                    serviceFactory.setTransofmerServices(transformerServicesMap);
                }
            }
            return serviceFactory;
        } catch (ParserConfigurationException e) {
            logger.error("Error parsing service configuration xml " + e.getMessage());
            throw new DeliveryServiceException("Error parsing service configuration xml ", e);
        } catch (SAXException e) {
            logger.error("Error parsing service configuration xml " + e.getMessage());
            throw new DeliveryServiceException("Error parsing service configuration xml ", e);
        } catch (IOException e) {
            logger.error("IO Error parsing service configuration xml " + e.getMessage());
            throw new DeliveryServiceException("IO Error parsing service configuration xml " + e.getMessage(), e);
        } catch (InstantiationException e) {
            logger.error("Class Initialization error " + e.getMessage());
            throw new DeliveryServiceException("Class Initialization error " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            logger.error("Class Access error " + e.getMessage());
            throw new DeliveryServiceException("Class Access error " + e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            logger.error("Class not found error " + e.getMessage());
            throw new DeliveryServiceException("Class not found error " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            logger.error("Class not found error " + e.getMessage());
            throw new DeliveryServiceException("Class not found error " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            logger.error("Class Invocation error " + e.getMessage());
            throw new DeliveryServiceException("Class Invocation error " + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            logger.error("Method not found error " + e.getMessage());
            throw new DeliveryServiceException("Method not found error " + e.getMessage(), e);
        } catch (SecurityException e) {
            logger.error("Security error " + e.getMessage());
            throw new DeliveryServiceException("Security error " + e.getMessage(), e);
        }
    }

    /**
     * Builds the default factory by passing a null tenant to getServiceFactory(Tenant).
     */
    public AbstractServiceFactory getServiceFactory() throws DeliveryServiceException {
        return getServiceFactory(null);
    }

}
