/*
 * Serves the files a task produced: listing and rescanning them, downloading raw content, showing
 * an inline preview, building a structured Office preview and saving one into the library. Each
 * lookup goes through ArtifactService or LibraryService with currentUser.id() and the taskId from
 * the path. The content, preview and office-preview endpoints take the file path, name, media type
 * and size from the record ArtifactService returns. Downloads and previews send the same nosniff,
 * sandbox and no-store headers.
 */
package com.gardatix.controller;

import com.gardatix.dto.ArtifactVO;
import com.gardatix.dto.OfficePreviewVO;
import com.gardatix.library.LibraryApi;
import com.gardatix.library.LibraryService;
import com.gardatix.platform.common.ApiResponse;
import com.gardatix.platform.common.BusinessException;
import com.gardatix.security.CurrentUser;
import com.gardatix.service.ArtifactService;
import com.gardatix.service.OfficePreviewService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tasks/{taskId}/artifacts")
public class TaskArtifactController {
    private final ArtifactService artifactService;
    private final OfficePreviewService officePreviewService;
    private final LibraryService libraryService;
    private final CurrentUser currentUser;

    public TaskArtifactController(ArtifactService artifactService, OfficePreviewService officePreviewService, LibraryService libraryService, CurrentUser currentUser) {
        this.artifactService = artifactService;
        this.officePreviewService = officePreviewService;
        this.libraryService = libraryService;
        this.currentUser = currentUser;
    }

    @GetMapping
    public ApiResponse<List<ArtifactVO>> list(@PathVariable Long taskId) {
        return ApiResponse.ok(artifactService.list(currentUser.id(), taskId));
    }

    /**
     * Returns the artifact list produced by the scan, in the same ArtifactVO form as the plain
     * listing.
     */
    @PostMapping("/scan")
    public ApiResponse<List<ArtifactVO>> scan(@PathVariable Long taskId) {
        return ApiResponse.ok(artifactService.scan(currentUser.id(), taskId));
    }

    /**
     * artifact.contentType() must be a parseable media type, or MediaType.parseMediaType throws
     * before any bytes are sent. Content-Length comes from the stored sizeBytes, not from the file
     * on disk, so the two must agree. The filename is encoded as UTF-8 so non-ASCII names survive
     * in the attachment header. nosniff stops browsers from overriding the declared type, and
     * "sandbox" restricts anything the browser might render. The file is streamed from disk
     * through FileSystemResource.
     */
    @GetMapping("/{artifactId}/content")
    public ResponseEntity<Resource> content(@PathVariable Long taskId, @PathVariable String artifactId) {
        ArtifactService.StoredArtifact artifact = artifactService.open(currentUser.id(), taskId, artifactId);
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(artifact.contentType()))
                .contentLength(artifact.sizeBytes())
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                        .filename(artifact.name(), StandardCharsets.UTF_8)
                        .build()
                        .toString())
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Security-Policy", "sandbox")
                .cacheControl(CacheControl.noStore())
                .body(new FileSystemResource(artifact.path()));
    }

    /**
     * The return type is ResponseEntity<?> because the body is either a FileSystemResource or a
     * byte array. The headers match the download endpoint except that the disposition is inline,
     * so browsers try to display the file instead of saving it.
     */
    @GetMapping("/{artifactId}/preview")
    public ResponseEntity<?> preview(@PathVariable Long taskId, @PathVariable String artifactId) {
        ArtifactService.PreviewArtifact artifact = artifactService.preview(currentUser.id(), taskId, artifactId);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType(artifact.contentType()));
        headers.setContentLength(artifact.sizeBytes());
        headers.set(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.inline()
                .filename(artifact.name(), StandardCharsets.UTF_8)
                .build()
                .toString());
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("Content-Security-Policy", "sandbox");
        headers.setCacheControl(CacheControl.noStore());
        // Files that are not text are streamed from disk. Text files are read fully into memory
        // first, so their whole size is buffered.
        if (!artifact.text()) {
            return new ResponseEntity<>(new FileSystemResource(artifact.path()), headers, HttpStatus.OK);
        }
        try {
            // An IOException here, for example when the file has vanished since the lookup,
            // becomes a 404 BusinessException with the artifact-not-found message. Content-Length
            // was already set from sizeBytes before this read.
            return new ResponseEntity<>(Files.readAllBytes(artifact.path()), headers, HttpStatus.OK);
        } catch (IOException ex) {
            throw new BusinessException(404, "产物不存在");
        }
    }

    /**
     * Resolves the artifact with the same open call as the download. It then hands only the path
     * and file name to OfficePreviewService, which returns JSON instead of file bytes.
     */
    @GetMapping("/{artifactId}/office-preview")
    public ApiResponse<OfficePreviewVO> officePreview(@PathVariable Long taskId, @PathVariable String artifactId) {
        ArtifactService.StoredArtifact artifact = artifactService.open(currentUser.id(), taskId, artifactId);
        return ApiResponse.ok(officePreviewService.preview(artifact.path(), artifact.name()));
    }

    /**
     * The request body is optional. When it is absent, a null projectId is passed to
     * LibraryService.
     */
    @PostMapping("/{artifactId}/save-to-library")
    public ApiResponse<LibraryApi.LibraryItem> saveToLibrary(@PathVariable Long taskId, @PathVariable String artifactId, @RequestBody(required = false) LibraryApi.SaveArtifactRequest request) {
        return ApiResponse.ok(libraryService.saveArtifact(currentUser.id(), taskId, artifactId, request == null ? null : request.projectId()));
    }
}
