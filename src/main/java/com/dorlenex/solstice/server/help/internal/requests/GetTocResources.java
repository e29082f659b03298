/*
 * Turns the manager's tables of contents into a list of JSON tree nodes. Root tocs are sorted by
 * label, and a lone toc can be replaced by its children. Each topic then becomes an object
 * recursively, holding its id, escaped label, icon, link, selection state and children. Ids come
 * from TocManagerImpl.getId, so the manager must be that implementation.
 */
package com.dorlenex.solstice.server.help.internal.requests;

import com.dorlenex.solstice.core.util.Escapers;
import com.dorlenex.solstice.server.help.internal.model.TocManagerImpl;
import com.dorlenex.solstice.server.help.model.TocManager;
import com.dorlenex.solstice.server.help.model.Topic;
import com.dorlenex.solstice.server.help.services.HelpServices;
import com.dorlenex.solstice.server.internal.json.JsonObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

public class GetTocResources implements Callable<Collection<JsonObject>>
{
   private static class TopicComparator implements Comparator<Topic>
   {
      @Override
      public int compare(Topic o1, Topic o2)
      {
         // Uses the default locale's collator; a fresh instance is fetched on each comparison.
         return Collator.getInstance().compare(o1.getLabel(), o2.getLabel());
      }
   }
   
   private final TocManager manager;
   private final HelpServices.HelpOptions options;
   private final Optional<String> selectedTopicPath;
   
   public GetTocResources(TocManager manager, Optional<String> selectedTopicPath, HelpServices.HelpOptions options)
   {
      this.manager = manager;
      this.selectedTopicPath = selectedTopicPath;
      this.options = options;
   }
   
   @Override
   public Collection<JsonObject> call()
   {
      // Copied so sorting does not touch the manager's unmodifiable view; only this top level is
      // sorted, children keep parse order.
      List<Topic> tocs = new ArrayList<>(this.manager.getTocs());
      Collections.sort(tocs, new TopicComparator());
      
      // For example, a single toc with three children yields those three nodes at top level.
      if (this.options.isHideUniqueTocNode() && tocs.size() == 1)
      {
         // Not show the toc node, but its children instead
         return toJson(tocs.iterator().next().getChildren());
      }
      else
      {
         return toJson(tocs);
      }
   }

   private Collection<JsonObject> toJson(List<Topic> topics)
   {
      Collection<JsonObject> result = new ArrayList<>();
      for (Topic topic: topics)
      {
         result.add(toJson(topic));
      }
      return result;
   }

   private JsonObject toJson(Topic topic)
   {
      JsonObject object = new JsonObject();
      // The cast makes any other TocManager implementation fail with a ClassCastException.
      String id = ((TocManagerImpl) this.manager).getId(topic);
      object.set("id", id);

      // The label is HTML-escaped because the text value is HTML, as the &nbsp; prefix below
      // shows.
      String text = Escapers.HTML.apply(topic.getLabel());
      if (!this.options.isShowTopicIcons())
      {
         text = "&nbsp;" + text; // if no icon specified, setting the icon to "false" do not leave any space anymore
      }
      object.set("text", text);

      if (this.options.isShowTopicIcons())
      {
         object.set("icon", "../resource/eclipse/" + getTopicIconName(topic)); // must be relative to URL: .../solstice/help/YYYY
      }
      else
      {
         object.set("icon", false);
      }
      
      JsonObject anchorAttr = new JsonObject();
      anchorAttr.set("href", "../../" + TopicPaths.getContainerPath(this.manager, topic)); // must be relative to URL: .../solstice/help/YYYY/container.html, so need to add both "../../"
      object.set("a_attr", anchorAttr);

      // Marked selected only when the topic has content and its full path equals the requested
      // path exactly.
      if (topic.hasContent() && selectedTopicPath.isPresent() && selectedTopicPath.get().equals(topic.getFullPath()))
      {
         JsonObject state = new JsonObject();
         state.set("selected", true);
         object.set("state", state);
      }
      
      // Leaves get no children key; recursion follows the tree to its full depth.
      if (!topic.getChildren().isEmpty())
      {
         object.set("children", toJson(topic.getChildren()));
      }
      return object;
   }

   private String getTopicIconName(Topic topic)
   {
      // Roots get the toc icon; inner topics are chosen by children first, then by content, e.g. a
      // topic with children but no content gets container_obj.svg.
      if (topic.getParent().isPresent())
      {
         if (topic.getChildren().isEmpty())
         {
            return "topic.svg";
         }
         else if (topic.hasContent())
         {
            return "container_topic.svg";
         }
         else
         {
            return "container_obj.svg";
         }
      }
      else
      {
         return "toc_closed.svg";
      }
   }
   
}
