<?php
// Stand-in for the user's own PHP upload script, which is not part of this app (see README).
// Stores each uploaded file under its own name in stubs/uploads/, which git ignores, and answers
// with what it stored. Serve it with: php -S 127.0.0.1:8080 -t stubs
$dir = __DIR__ . '/uploads';
if (!is_dir($dir)) {
    mkdir($dir);
}
if (!$_FILES) {
    http_response_code(400);
    echo "no file uploaded\n";
}
foreach ($_FILES as $field => $file) {
    $name = basename($file['name']);
    if ($file['error'] !== UPLOAD_ERR_OK || !move_uploaded_file($file['tmp_name'], "$dir/$name")) {
        http_response_code(500);
        echo "$field: upload error {$file['error']} for $name\n";
        continue;
    }
    echo "stored $name (" . filesize("$dir/$name") . " bytes)\n";
}
