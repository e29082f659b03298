/*
 * Builds one shared table of contents, created on the first getInstance call, from two sources:
 * providers declared in the extension registry, where a repeated identifier is logged and skipped,
 * and providers from registered suppliers. Each provider's toc XML is then read by a SAX handler
 * that keeps a stack of open elements to build a topic tree. The handler gives every topic a
 * sequential string id and indexes topics with content by full path. Lookups by id, topic, path
 * and provider identifier then only read these maps; an unknown provider identifier falls through
 * to a replaceable default function.
 */
package com.dorlenex.solstice.server.help.internal.model;

import com.dorlenex.solstice.core.registry.ConfigurationElement;
import com.dorlenex.solstice.core.registry.ExtensionRegistry;
import com.dorlenex.solstice.core.util.XmlFactories;
import com.dorlenex.solstice.server.help.model.TocManager;
import com.dorlenex.solstice.server.help.model.TocProvider;
import com.dorlenex.solstice.server.help.model.Topic;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the table of contents once from the registered "tocProvider" extensions and the added
 * provider suppliers. Topics can then be looked up by provider identifier, by generated id and by
 * full content path.
 */
public class TocManagerImpl implements TocManager
{
   /**
    * Set once by getInstance and never replaced, so suppliers added after the first call are never
    * read.
    */
   private static TocManagerImpl instance;
   private static final Logger LOGGER = LoggerFactory.getLogger(TocManagerImpl.class);
   /**
    * Read only in createInstance, which runs once.
    */
   private static final Collection<Supplier<Collection<TocProvider>>> tocProviderSuppliers = new ArrayList<>();
   /**
    * Answers empty for every identifier until setDefaultTocProvider replaces it; it is read on
    * each lookup, so it may be changed at any time.
    */
   private static Function<String, Optional<TocProvider>> defaultTocProvider = identifier -> Optional.empty();

   /**
    * Adds a source of providers. Its providers join those of the "tocProvider" extension point,
    * so it must be added before the first call to getInstance.
    */
   public static synchronized void addTocProviderSupplier(Supplier<Collection<TocProvider>> supplier)
   {
      tocProviderSuppliers.add(supplier);
   }

   /**
    * Sets the function that getTocProvider falls back to for an identifier it does not know.
    */
   public static synchronized void setDefaultTocProvider(Function<String, Optional<TocProvider>> provider)
   {
      defaultTocProvider = provider;
   }
   
   public static synchronized TocManager getInstance()
   {
      // The method is synchronized on the class, the same lock addTocProviderSupplier uses, so
      // concurrent first calls build a single manager.
      if (instance == null)
      {
         instance = createInstance();
      }
      return instance;
   }
   
   private static TocManagerImpl createInstance()
   {
      Collection<TocProvider> providers = new ArrayList<>();

      // Keeps the element that first declared each identifier, so a later element with the same id
      // is logged with both contributors and its provider dropped.
      Map<String, ConfigurationElement> knownProviders = new HashMap<>();
      for (ConfigurationElement element : getProviderElements())
      {
         try
         {
            TocProvider provider = (TocProvider) element.createExecutableExtension("class");
            String id = provider.getIdentifier();
            ConfigurationElement knownProvider = knownProviders.get(id);
            if (knownProvider == null)
            {
               knownProviders.put(id, element);
               providers.add(provider);
            }
            else
            {
               LOGGER.error("Ignore duplicate toc provider '{}' (found in {} and {})", id, knownProvider.getContributor(), element.getContributor());
            }
         }
         catch (InvocationTargetException e)
         {
            // A provider whose class cannot be created is logged and skipped; the loop goes on
            // with the next element.
            LOGGER.error(e.getMessage(), e.getTargetException());
         }
      }
      // Supplier providers are not checked against registry ids; at the put below a later provider
      // with the same id replaces the earlier one in the map, though both are still parsed.
      for (Supplier<Collection<TocProvider>> supplier : tocProviderSuppliers)
      {
         providers.addAll(supplier.get());
      }

      TocManagerImpl manager = new TocManagerImpl();
      for (TocProvider provider: providers)
      {
         manager.providers.put(provider.getIdentifier(), provider);
         // All providers parse into this manager's shared maps in list order, so topic ids run on
         // across providers rather than restarting at 1.
         manager.parse(provider);
      }
      return manager;
   }

   private static Collection<ConfigurationElement> getProviderElements()
   {
      return ExtensionRegistry.getInstance().getConfigurationElementsFor("com.dorlenex.solstice.server.help.tocs", "tocProvider");
   }
 
   /**
    * Holds the provider per identifier, last one put winning, for getTocProvider.
    */
   private final Map<String, TocProvider> providers = new HashMap<>();
   /**
    * Root topics in the order their toc elements were read.
    */
   private final Collection<Topic> tocs = new ArrayList<>();
   /**
    * Only topics with content are entered, keyed by full path; a later topic with the same path
    * replaces an earlier one.
    */
   private final Map<String, Topic> topicsByPath = new HashMap<>();

   /**
    * Ids are decimal strings "1", "2", … in parse order; topic2id is the reverse map so getId can
    * answer for a topic.
    */
   private final Map<String, Topic> id2Topic = new HashMap<>();
   private final Map<Topic, String> topic2id = new HashMap<>();
   
   @Override
   public Collection<Topic> getTocs()
   {
      return Collections.unmodifiableCollection(this.tocs);
   }

   public Optional<Topic> getTopicById(String identifier)
   {
      return Optional.ofNullable(id2Topic.get(identifier));
   }
   
   public String getId(Topic topic)
   {
      return topic2id.get(topic);
   }
   
   @Override
   public Optional<Topic> getTopicByPath(String path)
   {
      return Optional.ofNullable(topicsByPath.get(path));
   }

   @Override
   public Optional<TocProvider> getTocProvider(String identifier)
   {
      // A registered provider always wins; the default function is only asked when no provider has
      // this identifier.
      return Optional.ofNullable(providers.get(identifier)).or(() -> defaultTocProvider.apply(identifier));
   }

   private void parse(TocProvider provider)
   {
      Optional<URL> url = provider.getToc();
      if (url.isPresent())
      {
         // Try-with-resources closes the stream whether parsing succeeds or throws.
         try (InputStream is = url.get().openStream())
         {
            SAXParser parser = XmlFactories.newSAXParserFactory().newSAXParser();
            parser.parse(is, new TocHandler(provider));
         }
         catch (SAXException | IOException e)
         {
            // Topics added before the failure stay in the maps, so a broken file can leave a
            // partial tree for this provider.
            LOGGER.error("Failed to parse toc '{}': {}", provider.getIdentifier(), url, e);
         }
         catch (ParserConfigurationException e)
         {
            // A parser that cannot be configured is rethrown unchecked, which aborts
            // createInstance.
            throw new RuntimeException(e);  
         }
      }
      else
      {
         LOGGER.warn("Toc resource is not present for '{}'", provider.getIdentifier());
      }
   }

   private final class TocHandler extends DefaultHandler
   {
      private final TocProvider provider;
      /**
       * The top of the stack is the parent for the next nested topic element.
       */
      private final Deque<TopicImpl> stack;
      
      private TocHandler(TocProvider provider)
      {
         this.provider = provider;
         this.stack = new ArrayDeque<>();
      }

      private void addTopic(TopicImpl topic)
      {
         // Derived from the map's current size, e.g. with three topics already stored the next
         // gets "4"; ids stay unique because entries are only ever added here.
         String id = String.valueOf(id2Topic.size() + 1);
         id2Topic.put(id, topic);
         topic2id.put(topic, id);
      }

      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
      {
         // A toc element opens a new root, which goes into tocs and onto the stack.
         if ("toc".equals(qName))
         {
            startToc(attributes);
         }
         else if ("toc".equals(qName) || "topic".equals(qName))
         {
            startTopic(attributes);
         }
      }

      private void startToc(Attributes attributes)
      {
         String label = attributes.getValue("label");
         TopicImpl toc = new TopicImpl(this.provider, label);
         tocs.add(toc);
         this.stack.push(toc);
         addTopic(toc);
      }

      private void startTopic(Attributes attributes)
      {
         String label = attributes.getValue("label");
         String href = attributes.getValue("href");
         TopicImpl parent = this.stack.peek();
         // The href attribute is passed only when present; the no-href constructor is used
         // otherwise.
         TopicImpl topic = (href == null) ? new TopicImpl(parent, label) : new TopicImpl(parent, label, href);
         parent.add(topic);
         this.stack.push(topic);
         addTopic(topic);
         
         // Only topics that report content are reachable through getTopicByPath.
         if (topic.hasContent())
         {
            topicsByPath.put(topic.getFullPath(), topic);
         }
      }

      @Override
      public void endElement(String uri, String localName, String qName) throws SAXException
      {
         // Only topic end tags pop the stack.
         if ("topic".equals(qName))
         {
            this.stack.pop();
         }
      }

   }

}
