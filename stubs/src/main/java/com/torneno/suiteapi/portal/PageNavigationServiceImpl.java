// Stand-in for the legacy portal's page navigation service (a host, not rebuilt): reads each user's
// pages from <home>/data/portal/<username>.properties.
package com.torneno.suiteapi.portal;

import com.torneno.common.config.ConfigurationLoader;
import com.torneno.suiteapi.common.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * One user's pages. The file holds "page.&lt;id&gt;=&lt;name&gt;|&lt;created millis&gt;" for each
 * page, "home=&lt;id&gt;" and "bookmarks=&lt;id&gt;,&lt;id&gt;,...". A bookmark to an id with no
 * page line is an invalid page reference.
 */
public class PageNavigationServiceImpl implements PageNavigationService {

  private final Path file;

  public PageNavigationServiceImpl(String username) {
    this(ConfigurationLoader.getDataDirectory().toPath().resolve("portal").resolve(username + ".properties"));
  }

  public PageNavigationServiceImpl(Path file) {
    this.file = file;
  }

  @Override
  public PageInfo getHomePage() {
    Properties p = load();
    String home = p.getProperty("home");
    PageInfo page = home == null ? null : page(p, home.trim());
    if (page == null) {
      throw new IllegalStateException("No home page in " + file);
    }
    return page;
  }

  @Override
  public LoginData getLoginData(int startIndex, int batchSize, int sortBy, int sortOrder) {
    Properties p = load();
    List<PageInfo> pages = new ArrayList<>();
    boolean invalid = false;
    for (String id : bookmarkIds(p)) {
      PageInfo page = page(p, id);
      if (page == null) {
        invalid = true;
      } else {
        pages.add(page);
      }
    }
    Comparator<PageInfo> order = sortBy == PageInfo.SORT_BY_DATE_CREATED
        ? Comparator.comparingLong(PageInfo::getCreatedAt) : Comparator.comparing(PageInfo::getName);
    pages.sort(sortOrder == Constants.SORT_ORDER_ASCENDING ? order : order.reversed());
    int from = Math.min(Math.max(startIndex, 0), pages.size());
    int to = batchSize < 0 ? pages.size() : Math.min(pages.size(), from + batchSize);
    return new LoginData(pages.subList(from, to).toArray(new PageInfo[0]), invalid);
  }

  @Override
  public void cleanUpPageReferences() {
    Properties p = load();
    List<String> valid = new ArrayList<>();
    for (String id : bookmarkIds(p)) {
      if (page(p, id) != null) {
        valid.add(id);
      }
    }
    p.setProperty("bookmarks", String.join(",", valid));
    try {
      Files.createDirectories(file.getParent());
    } catch (IOException e) {
      throw new IllegalStateException("Cannot create " + file.getParent(), e);
    }
    try (OutputStream out = Files.newOutputStream(file)) {
      p.store(out, null);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write " + file, e);
    }
  }

  private static List<String> bookmarkIds(Properties p) {
    List<String> ids = new ArrayList<>();
    for (String id : p.getProperty("bookmarks", "").split(",")) {
      if (!id.trim().isEmpty()) {
        ids.add(id.trim());
      }
    }
    return ids;
  }

  private static PageInfo page(Properties p, String id) {
    String line = p.getProperty("page." + id);
    if (line == null) {
      return null;
    }
    int bar = line.lastIndexOf('|');
    String name = bar < 0 ? line : line.substring(0, bar);
    long created = bar < 0 ? 0L : Long.parseLong(line.substring(bar + 1).trim());
    return new PageInfo(Long.valueOf(id), name, created);
  }

  private Properties load() {
    Properties p = new Properties();
    if (Files.isRegularFile(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        p.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read " + file, e);
      }
    }
    return p;
  }
}
