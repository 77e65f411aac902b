package com.gardatix.library;

import com.gardatix.platform.common.ApiResponse;
import com.gardatix.security.CurrentUser;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/library")
public class LibraryController {
    private final LibraryService libraryService;
    private final CurrentUser currentUser;

    public LibraryController(LibraryService libraryService, CurrentUser currentUser) {
        this.libraryService = libraryService;
        this.currentUser = currentUser;
    }

    /**
     * Defaults are scope PERSONAL and trash false.
     */
    @GetMapping
    public ApiResponse<LibraryApi.LibraryList> list(@RequestParam(defaultValue = "PERSONAL") String scope,
                                                    @RequestParam(required = false) String projectId,
                                                    @RequestParam(required = false) String query,
                                                    @RequestParam(defaultValue = "false") boolean trash) {
        // Every operation is keyed by the caller's id from CurrentUser.
        return ApiResponse.ok(new LibraryApi.LibraryList(
                libraryService.list(currentUser.id(), scope, projectId, query, trash)));
    }

    /**
     * name and projectId are optional, and the multipart part must be named file.
     */
    @PostMapping
    public ApiResponse<LibraryApi.LibraryItem> upload(@RequestParam("file") MultipartFile file,
                                                      @RequestParam(required = false) String projectId,
                                                      @RequestParam(required = false) String name) {
        return ApiResponse.ok(libraryService.upload(currentUser.id(), projectId, name, file));
    }

    @GetMapping("/items/{id}/versions")
    public ApiResponse<List<LibraryApi.LibraryVersion>> versions(@PathVariable String id) {
        return ApiResponse.ok(libraryService.versions(currentUser.id(), id));
    }

    @PostMapping("/items/{id}/versions")
    public ApiResponse<LibraryApi.LibraryItem> addVersion(@PathVariable String id,
                                                          @RequestParam("file") MultipartFile file) {
        return ApiResponse.ok(libraryService.addVersion(currentUser.id(), id, file));
    }

    @GetMapping("/items/{id}/content")
    public ResponseEntity<Resource> content(@PathVariable String id) {
        LibraryService.StoredFile file = libraryService.open(currentUser.id(), id);
        // The response is always an attachment. nosniff stops the browser from guessing a type,
        // the sandbox policy blocks scripts if the file is opened anyway, and no-store keeps the
        // content out of caches. The UTF-8 filename form lets non-ASCII names survive. A malformed
        // stored content type makes parseMediaType throw before any body is sent. The length
        // header comes from stored metadata rather than the file on disk, so the two must agree.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(file.contentType()))
                .contentLength(file.sizeBytes())
                .header("Content-Disposition",
                        ContentDisposition.attachment()
                                .filename(file.name(), StandardCharsets.UTF_8)
                                .build()
                                .toString())
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Security-Policy", "sandbox")
                .cacheControl(CacheControl.noStore())
                .body(new FileSystemResource(file.path()));
    }

    @DeleteMapping("/items/{id}")
    public ApiResponse<Void> delete(@PathVariable String id) {
        libraryService.delete(currentUser.id(), id);
        // Success carries no payload.
        return ApiResponse.ok(null);
    }

    @PostMapping("/items/{id}/restore")
    public ApiResponse<LibraryApi.LibraryItem> restore(@PathVariable String id) {
        return ApiResponse.ok(libraryService.restore(currentUser.id(), id));
    }
}
